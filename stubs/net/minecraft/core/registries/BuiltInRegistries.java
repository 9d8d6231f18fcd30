// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.core.registries;

public final class BuiltInRegistries {
}
