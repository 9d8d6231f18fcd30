// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    SPAWNER,
    COMMAND,
    EVENT,
    DIMENSION_TRAVEL;
}
