/*
 * Every wrapper below has the same shape: if the current thread already owns the lock it calls the
 * original directly; otherwise it locks, calls, and unlocks in a finally block. Because the same
 * lock guards all eight methods, a call that runs one of them from inside another on the same
 * thread never waits on itself, while other threads wait until the outermost holder releases.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SkeinPoiIndex;

import java.util.Optional;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.SectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Serialises {@link SectionStorage} behind one lock per storage: {@code get}, {@code getOrLoad},
 * {@code getOrCreate}, {@code setDirty}, {@code tick}, {@code hasWork}, {@code flush} and
 * {@code remove} all take it. A thread that already holds it calls straight through.
 *
 * <p>The lock is exposed through {@link SkeinPoiIndex} so callers can hold it across several calls.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(SectionStorage.class)
public abstract class SectionStorageMixin implements SkeinPoiIndex {

    /** One per storage instance. */
    @Unique
    private final java.util.concurrent.locks.ReentrantLock skein$poiLock =
            new java.util.concurrent.locks.ReentrantLock();

    /**
     * A caller that locks through this accessor must unlock it as many times as it locked; while
     * it holds the lock, the wrappers on its thread pass straight through and every other thread
     * blocks in lock().
     */
    @Override
    public java.util.concurrent.locks.ReentrantLock skein$poiLock() { return skein$poiLock; }

    @WrapMethod(method = "get")
    private Optional skein$lockGet(long sectionKey, Operation<Optional> original) {
        // An outer wrapped call, or a caller holding the lock via skein$poiLock(), runs the lookup
        // here without taking the lock again.
        if (skein$poiLock.isHeldByCurrentThread()) return original.call(sectionKey);
        skein$poiLock.lock();
        // The finally block releases the lock even when the original throws, so one failed lookup
        // cannot leave other threads blocked.
        try { return original.call(sectionKey); }
        finally { skein$poiLock.unlock(); }
    }

    @WrapMethod(method = "getOrLoad")
    private Optional skein$lockGetOrLoad(long sectionKey, Operation<Optional> original) {
        if (skein$poiLock.isHeldByCurrentThread()) return original.call(sectionKey);
        skein$poiLock.lock();
        try { return original.call(sectionKey); }
        finally { skein$poiLock.unlock(); }
    }

    /**
     * The section object is found or created under the lock, but the caller uses it after the lock
     * is released unless it holds skein$poiLock() itself.
     */
    @WrapMethod(method = "getOrCreate")
    private Object skein$lockGetOrCreate(long sectionKey, Operation<Object> original) {
        if (skein$poiLock.isHeldByCurrentThread()) return original.call(sectionKey);
        skein$poiLock.lock();
        try { return original.call(sectionKey); }
        finally { skein$poiLock.unlock(); }
    }

    @WrapMethod(method = "setDirty")
    private void skein$lockSetDirty(long sectionPos, Operation<Void> original) {
        if (skein$poiLock.isHeldByCurrentThread()) { original.call(sectionPos); return; }
        skein$poiLock.lock();
        try { original.call(sectionPos); }
        finally { skein$poiLock.unlock(); }
    }

    /**
     * If the original consults aheadOfTime, that happens while the lock is held.
     */
    @WrapMethod(method = "tick")
    private void skein$lockTick(
            java.util.function.BooleanSupplier aheadOfTime, Operation<Void> original) {
        if (skein$poiLock.isHeldByCurrentThread()) { original.call(aheadOfTime); return; }
        skein$poiLock.lock();
        try { original.call(aheadOfTime); }
        finally { skein$poiLock.unlock(); }
    }

    /**
     * The answer describes the storage only at the moment of the call; another thread may change
     * it once the lock is released.
     */
    @WrapMethod(method = "hasWork")
    private boolean skein$lockHasWork(Operation<Boolean> original) {
        if (skein$poiLock.isHeldByCurrentThread()) return original.call();
        skein$poiLock.lock();
        try { return original.call(); }
        finally { skein$poiLock.unlock(); }
    }

    /**
     * flush is tagged for parallel saving as well as in-level use.
     */
    @HookFor({Hooks.Feature.IN_LEVEL, Hooks.Feature.PARALLEL_SAVING})
    @WrapMethod(method = "flush")
    private void skein$lockFlush(ChunkPos chunkPos, Operation<Void> original) {
        if (skein$poiLock.isHeldByCurrentThread()) { original.call(chunkPos); return; }
        skein$poiLock.lock();
        try { original.call(chunkPos); }
        finally { skein$poiLock.unlock(); }
    }

    /**
     * The descriptor selects only the ChunkPos overload of remove.
     */
    @WrapMethod(method = "remove(Lnet/minecraft/world/level/ChunkPos;)V")
    private void skein$lockRemove(ChunkPos chunkPos, Operation<Void> original) {
        if (skein$poiLock.isHeldByCurrentThread()) { original.call(chunkPos); return; }
        skein$poiLock.lock();
        try { original.call(chunkPos); }
        finally { skein$poiLock.unlock(); }
    }
}
