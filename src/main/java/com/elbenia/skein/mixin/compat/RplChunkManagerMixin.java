/*
 * Uses the ChunkManager instance as the monitor. Queueing a force-load and ticking on the same
 * manager therefore never run concurrently, while separate managers stay independent of each
 * other.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Wraps RPL's {@code ChunkManager.queueForceLoad} and {@code tick} under the per-instance monitor.
 */
@Pseudo
@HookFor(Hooks.Feature.ENTITIES)
@Mixin(targets = "rbasamoyai.ritchiesprojectilelib.chunkloading.ChunkManager", remap = false)
public abstract class RplChunkManagerMixin {

    @WrapMethod(method = "queueForceLoad")
    private void skein$queueForceLoad(ChunkPos pos, Operation<Void> original) {
        synchronized (this) {
            // A queue request from another thread waits while tick is running on this manager, and
            // tick waits for the request.
            original.call(pos);
        }
    }

    @WrapMethod(method = "tick")
    private void skein$tick(ServerLevel level, Operation<Void> original) {
        synchronized (this) {
            // The level argument is passed through unchanged, and the lock is held for the whole
            // tick.
            original.call(level);
        }
    }
}
