// Stand-in for Minecraft's net.minecraft.world.entity.Entity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

public class Entity implements net.minecraft.world.level.entity.EntityAccess {
}
