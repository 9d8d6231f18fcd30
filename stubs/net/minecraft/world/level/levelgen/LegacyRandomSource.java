// Stand-in for Minecraft's net.minecraft.world.level.levelgen.LegacyRandomSource: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.levelgen;

public class LegacyRandomSource implements net.minecraft.util.RandomSource {
}
