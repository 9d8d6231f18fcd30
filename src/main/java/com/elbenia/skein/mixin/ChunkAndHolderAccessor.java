package com.elbenia.skein.mixin;

import com.elbenia.skein.core.ChunkScan;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Field-read access to {@code ServerChunkCache.ChunkAndHolder} for {@link ChunkScan}. The
 * nested class is reached by name.
 */
@Mixin(targets = "net.minecraft.server.level.ServerChunkCache$ChunkAndHolder")
public interface ChunkAndHolderAccessor extends ChunkScan.Entry {
    /**
     * Both accessors return the field's own object. Neither the holder nor the chunk is copied.
     */
    @Override
    @Accessor("holder")
    ChunkHolder skein$holder();

    @Override
    @Accessor("chunk")
    LevelChunk skein$chunk();
}
