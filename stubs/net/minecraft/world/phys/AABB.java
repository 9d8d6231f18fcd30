// Stand-in for Minecraft's net.minecraft.world.phys.AABB: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.phys;

public class AABB {
}
