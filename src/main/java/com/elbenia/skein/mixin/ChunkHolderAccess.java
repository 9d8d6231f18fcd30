/*
 * Mixin accessor on ChunkHolder that returns the chunk held in its currentlyLoading field.
 */
package com.elbenia.skein.mixin;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the chunk a holder is currently loading.
 */
@Mixin(ChunkHolder.class)
public interface ChunkHolderAccess {
    /**
     * remap = false makes Mixin find the field by this exact name rather than through mappings.
     */
    @Accessor(value = "currentlyLoading", remap = false)
    LevelChunk skein$currentlyLoading();
}
