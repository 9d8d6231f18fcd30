package com.elbenia.skein.core;

import com.mojang.datafixers.util.Either;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

/**
 * Reads the chunk a holder has already completed for a status, without waiting.
 */
public final class ChunkPublished {
    private ChunkPublished() {
    }

    // Null while the status future is still pending or when loading failed.
    public static ChunkAccess at(ChunkHolder holder, ChunkStatus target) {
        // getNow(null) never blocks: a pending future yields null, which the check below turns
        // into a null result.
        Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> either = holder.m_140047_(target).getNow(null);
        if (either == null) {
            return null;
        }

        // A loading failure is on the right side of the Either, so it also maps to null.
        return either.left().orElse(null);
    }
}
