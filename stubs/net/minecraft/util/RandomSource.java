// Stand-in for Minecraft's net.minecraft.util.RandomSource: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util;

public interface RandomSource {
}
