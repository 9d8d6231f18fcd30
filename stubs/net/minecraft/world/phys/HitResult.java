// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.phys;

public abstract class HitResult {
}
