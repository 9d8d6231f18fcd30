// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.Biome;

/** Fills new chunks; this one leaves them empty and gives every chunk one biome. */
public class ChunkGenerator {
    private final Biome biome;

    public ChunkGenerator(Biome biome) {
        this.biome = biome;
    }

    /** Fills a new chunk; subclasses place blocks. */
    public ChunkAccess fillFromNoise(ChunkAccess chunk) {
        chunk.setBiome(this.biome);
        return chunk;
    }
}
