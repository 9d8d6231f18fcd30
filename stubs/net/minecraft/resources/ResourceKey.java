// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.resources;

public final class ResourceKey<T> {
}
