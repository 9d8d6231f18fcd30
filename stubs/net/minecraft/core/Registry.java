// Stand-in for Minecraft's net.minecraft.core.Registry: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.core;

public interface Registry<T> {
}
