// Stand-in for Minecraft's net.minecraft.tags.EntityTypeTags: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.tags;

public final class EntityTypeTags {
}
