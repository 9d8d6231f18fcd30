// Stand-in for Minecraft's net.minecraft.core.Holder: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.core;

public interface Holder<T> {
}
