// Stand-in for Minecraft's net.minecraft.world.level.levelgen.PositionalRandomFactory: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.levelgen;

/** Skein only names this type (as the result of RandomSource.forkPositional). */
public interface PositionalRandomFactory {
}
