// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

/** The width and height of an entity's box. */
public record EntityDimensions(float width, float height) {
}
