// Stand-in for Minecraft's net.minecraft.world.entity.SpawnGroupData: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

/** Data shared by the mobs of one spawn group. */
public interface SpawnGroupData {
}
