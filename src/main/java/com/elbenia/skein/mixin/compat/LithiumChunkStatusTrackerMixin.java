package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SuperChunkBridge;
import com.elbenia.skein.core.TickContext;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Lithium's {@code ChunkStatusTracker} decides whether to run chunk callbacks inline by comparing the
 * current thread with the level's thread. The level's thread is reported as the current thread while
 * a dimension tick owns the level (and is not deferring), or when
 * {@link SuperChunkBridge#ownsChunkTasks} claims the level's chunk tasks.
 */
@HookFor(Hooks.Feature.DIMENSIONS)
@Mixin(targets = "net.caffeinemc.mods.lithium.common.world.chunk.ChunkStatusTracker", remap = false)
public abstract class LithiumChunkStatusTrackerMixin {

    /**
     * Both the accessible and inaccessible callbacks are wrapped, so a chunk's two events take the
     * same path. The level comes from the method arguments; the accessor stays an Object and is
     * passed untouched to the original.
     */
    @WrapOperation(
            method = {"onChunkAccessible", "onChunkInaccessible"},
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/lithium/mixin/util/accessors/LevelAccessor;getThread()Ljava/lang/Thread;"))
    private static Thread skein$chunkCallbackOwner(@Coerce Object accessor,
            Operation<Thread> original, @Local(argsOnly = true) ServerLevel level) {
        // All four must hold. A context that owns the level but is deferring does not count as
        // owner on this branch.
        boolean dimensionOwner = SkeinConfig.Live.enabled && DimensionTicker.phaseActive()
                && TickContext.owns(level) && !TickContext.deferring();
        // The ternary binds looser than ||, so either claim is enough; otherwise the real level
        // thread is returned.
        return dimensionOwner || SuperChunkBridge.ownsChunkTasks(level)
                ? Thread.currentThread() : original.call(accessor);
    }
}
