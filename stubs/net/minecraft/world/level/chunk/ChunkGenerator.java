// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
