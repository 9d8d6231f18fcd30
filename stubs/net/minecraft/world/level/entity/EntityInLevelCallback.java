// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityInLevelCallback: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.entity;

public interface EntityInLevelCallback {
}
