// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;

/** A chunk column: its position, its 16-high sections, its biome and an unsaved flag. */
public abstract class ChunkAccess implements BlockGetter, LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected Biome biome = Biome.EMPTY;
    private volatile boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[Math.max(1, levelHeightAccessor.getHeight() >> 4)];
        for (int i = 0; i < this.sections.length; i++) {
            this.sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return this.chunkPos;
    }

    @Override
    public int getMinY() {
        return this.levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return this.levelHeightAccessor.getHeight();
    }

    public LevelChunkSection[] getSections() {
        return this.sections;
    }

    /** The section holding block height y, or null outside the column. */
    public LevelChunkSection getSectionAt(int y) {
        int index = (y - this.getMinY()) >> 4;
        return index >= 0 && index < this.sections.length ? this.sections[index] : null;
    }

    /** Index of the highest section holding a block, or -1 when all are air. */
    public int getHighestFilledSectionIndex() {
        for (int i = this.sections.length - 1; i >= 0; i--) {
            if (!this.sections[i].hasOnlyAir()) {
                return i;
            }
        }
        return -1;
    }

    public Biome getNoiseBiome(int x, int y, int z) {
        return this.biome;
    }

    public void setBiome(Biome biome) {
        this.biome = biome;
    }

    public void markUnsaved() {
        this.unsaved = true;
    }

    public boolean isUnsaved() {
        return this.unsaved;
    }

    /** Clears the unsaved flag; true if it was set. */
    public boolean tryMarkSaved() {
        boolean was = this.unsaved;
        this.unsaved = false;
        return was;
    }
}
