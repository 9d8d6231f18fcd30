// Stand-in for Minecraft's net.minecraft.world.phys.Vec3: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.phys;

public class Vec3 {
}
