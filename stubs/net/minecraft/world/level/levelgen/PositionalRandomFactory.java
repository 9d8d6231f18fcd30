// Stand-in for Minecraft's net.minecraft.world.level.levelgen.PositionalRandomFactory: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.levelgen;

public interface PositionalRandomFactory {
}
