// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> implements net.minecraft.world.level.entity.EntityTypeTest<Entity, T> {
}
