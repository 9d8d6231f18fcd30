/*
 * Wraps each listed PoiManager method so that its body runs while holding one ReentrantLock
 * fetched from the same instance. As a result, on one PoiManager only one thread at a time is
 * inside any wrapped method. Each wrapper first checks whether the current thread already holds
 * the lock; if it does, nested calls go straight to the original without another lock/unlock or
 * any copying. Otherwise the wrapper locks, calls the original, and unlocks in a finally block, so
 * an exception still releases the lock. Stream-returning methods are drained into a list before
 * the lock is released.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.util.Pair;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SkeinPoiIndex;

import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Serializes the public mutators and queries of {@link PoiManager} under the POI lock
 * exposed by {@link SkeinPoiIndex}. Calls made by a thread that already holds the lock
 * run straight through.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(PoiManager.class)
public abstract class PoiManagerMixin {

    /**
     * Marked Unique so the helper cannot clash with a PoiManager member.
     */
    @Unique
    private ReentrantLock skein$lock() {
        // The cast works only if the PoiManager instance implements SkeinPoiIndex; otherwise it
        // throws ClassCastException. The lock is fetched on every call rather than cached, so
        // every wrapper uses whatever lock that interface returns.
        return ((SkeinPoiIndex) this).skein$poiLock();
    }

    /**
     * A WrapMethod handler receives the target's arguments in order, followed by an Operation.
     * Calling original.call runs the wrapped body, including any inner wrappers.
     */
    @WrapMethod(method = "getInChunk")
    private Stream<PoiRecord> skein$lockInChunk(
            final Predicate<Holder<PoiType>> typePredicate,
            final ChunkPos posChunk,
            final PoiManager.Occupancy status,
            final Operation<Stream<PoiRecord>> original) {
        final ReentrantLock lock = skein$lock();
        // On the re-entrant path the lazy stream is returned unchanged. It is only covered by the
        // lock if the caller consumes it before the outer holder releases the lock.
        if (lock.isHeldByCurrentThread()) return original.call(typePredicate, posChunk, status);
        lock.lock();
        try {
            // toList drains the stream while the lock is held. For example, three matching records
            // become a three-element list, which is streamed again in the same order after the
            // unlock. Without this step, the filtering would run against the POI data after the
            // lock is released.
            return original.call(typePredicate, posChunk, status).toList().stream();
        } finally {
            // Each lock() on this path is matched by exactly one unlock(), even when original.call
            // throws.
            lock.unlock();
        }
    }

    /**
     * take, release, add and remove change POI records, so they share the lock with the queries: a
     * query on another thread waits until the change returns. Optional results are fully computed
     * inside the call, so nothing needs collecting.
     */
    @WrapMethod(method = "take")
    private Optional<BlockPos> skein$lockTake(
            final Predicate<Holder<PoiType>> typePredicate,
            final BiPredicate<Holder<PoiType>, BlockPos> combinedTypePosPredicate,
            final BlockPos pos,
            final int distance,
            final Operation<Optional<BlockPos>> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) {
            return original.call(typePredicate, combinedTypePosPredicate, pos, distance);
        }
        lock.lock();
        try {
            return original.call(typePredicate, combinedTypePosPredicate, pos, distance);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The Boolean from the Operation is unboxed to boolean on return.
     */
    @WrapMethod(method = "release")
    private boolean skein$lockRelease(final BlockPos pos, final Operation<Boolean> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) return original.call(pos);
        lock.lock();
        try {
            return original.call(pos);
        } finally {
            lock.unlock();
        }
    }

    @WrapMethod(method = "add")
    private PoiRecord skein$lockAdd(
            final BlockPos pos,
            final Holder<PoiType> type,
            final Operation<PoiRecord> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) return original.call(pos, type);
        lock.lock();
        try {
            return original.call(pos, type);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The descriptor pins this wrapper to remove(BlockPos) returning void; any other method named
     * remove is not wrapped.
     */
    @WrapMethod(method = "remove(Lnet/minecraft/core/BlockPos;)V")
    private void skein$lockRemovePoi(final BlockPos pos, final Operation<Void> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) {
            original.call(pos);
            return;
        }
        lock.lock();
        try {
            original.call(pos);
        } finally {
            lock.unlock();
        }
    }

    @WrapMethod(method = "exists")
    private boolean skein$lockExists(
            final BlockPos pos,
            final Predicate<Holder<PoiType>> typePredicate,
            final Operation<Boolean> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) return original.call(pos, typePredicate);
        lock.lock();
        try {
            return original.call(pos, typePredicate);
        } finally {
            lock.unlock();
        }
    }

    @WrapMethod(method = "getType")
    private Optional<Holder<PoiType>> skein$lockGetType(
            final BlockPos pos,
            final Operation<Optional<Holder<PoiType>>> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) return original.call(pos);
        lock.lock();
        try {
            return original.call(pos);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The Integer from the Operation is unboxed to the int result.
     */
    @WrapMethod(method = "sectionsToVillage")
    private int skein$lockSectionsToVillage(
            final SectionPos sectionPos,
            final Operation<Integer> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) return original.call(sectionPos);
        lock.lock();
        try {
            return original.call(sectionPos);
        } finally {
            lock.unlock();
        }
    }

    @WrapMethod(method = "setDirty")
    private void skein$lockSetDirty(final long sectionPos, final Operation<Void> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) {
            original.call(sectionPos);
            return;
        }
        lock.lock();
        try {
            original.call(sectionPos);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The whole tick body runs under the lock, so wrapped queries from other threads block for as
     * long as the tick lasts.
     */
    @WrapMethod(method = "tick")
    private void skein$lockTick(final BooleanSupplier aheadOfTime, final Operation<Void> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) {
            original.call(aheadOfTime);
            return;
        }
        lock.lock();
        try {
            original.call(aheadOfTime);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Both arguments go to the original in the same order; the consistency check runs entirely
     * while the lock is held.
     */
    @WrapMethod(method = "checkConsistencyWithBlocks")
    private void skein$lockCheckConsistency(
            final SectionPos sectionPos,
            final LevelChunkSection levelChunkSection,
            final Operation<Void> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) {
            original.call(sectionPos, levelChunkSection);
            return;
        }
        lock.lock();
        try {
            original.call(sectionPos, levelChunkSection);
        } finally {
            lock.unlock();
        }
    }

    // Public read queries also lock so a concurrent mutator can't change the POI data
    // mid-iteration. Lazy streams are collected before the lock is released.

    @WrapMethod(method = "getInRange")
    private Stream<PoiRecord> skein$lockInRange(
            final Predicate<Holder<PoiType>> typePredicate,
            final BlockPos pos,
            final int distance,
            final PoiManager.Occupancy status,
            final Operation<Stream<PoiRecord>> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) return original.call(typePredicate, pos, distance, status);
        lock.lock();
        try {
            // This is the same draining step as in getInChunk: the list is built under the lock
            // and only the re-streaming happens after it is released.
            return original.call(typePredicate, pos, distance, status).toList().stream();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A count is a finished long once the call returns, so nothing is collected here.
     */
    @WrapMethod(method = "getCountInRange")
    private long skein$lockCountInRange(
            final Predicate<Holder<PoiType>> typePredicate,
            final BlockPos pos,
            final int distance,
            final PoiManager.Occupancy status,
            final Operation<Long> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) return original.call(typePredicate, pos, distance, status);
        lock.lock();
        try {
            return original.call(typePredicate, pos, distance, status);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The two findClosest overloads differ only by the extra Predicate<BlockPos>, so each wrapper
     * is pinned by its full descriptor.
     */
    @WrapMethod(method = "findClosest(Ljava/util/function/Predicate;Lnet/minecraft/core/BlockPos;ILnet/minecraft/world/entity/ai/village/poi/PoiManager$Occupancy;)Ljava/util/Optional;")
    private Optional<BlockPos> skein$lockFindClosest(
            final Predicate<Holder<PoiType>> typePredicate,
            final BlockPos pos,
            final int distance,
            final PoiManager.Occupancy status,
            final Operation<Optional<BlockPos>> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) return original.call(typePredicate, pos, distance, status);
        lock.lock();
        try {
            return original.call(typePredicate, pos, distance, status);
        } finally {
            lock.unlock();
        }
    }

    @WrapMethod(method = "findClosest(Ljava/util/function/Predicate;Ljava/util/function/Predicate;Lnet/minecraft/core/BlockPos;ILnet/minecraft/world/entity/ai/village/poi/PoiManager$Occupancy;)Ljava/util/Optional;")
    private Optional<BlockPos> skein$lockFindClosestAt(
            final Predicate<Holder<PoiType>> typePredicate,
            final Predicate<BlockPos> posPredicate,
            final BlockPos pos,
            final int distance,
            final PoiManager.Occupancy status,
            final Operation<Optional<BlockPos>> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) {
            return original.call(typePredicate, posPredicate, pos, distance, status);
        }
        lock.lock();
        try {
            return original.call(typePredicate, posPredicate, pos, distance, status);
        } finally {
            lock.unlock();
        }
    }

    @WrapMethod(method = "findClosestWithType")
    private Optional<Pair<Holder<PoiType>, BlockPos>> skein$lockFindClosestWithType(
            final Predicate<Holder<PoiType>> typePredicate,
            final BlockPos pos,
            final int distance,
            final PoiManager.Occupancy status,
            final Operation<Optional<Pair<Holder<PoiType>, BlockPos>>> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) return original.call(typePredicate, pos, distance, status);
        lock.lock();
        try {
            return original.call(typePredicate, pos, distance, status);
        } finally {
            lock.unlock();
        }
    }

    @WrapMethod(method = "find")
    private Optional<BlockPos> skein$lockFind(
            final Predicate<Holder<PoiType>> typePredicate,
            final Predicate<BlockPos> posPredicate,
            final BlockPos pos,
            final int distance,
            final PoiManager.Occupancy status,
            final Operation<Optional<BlockPos>> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) {
            return original.call(typePredicate, posPredicate, pos, distance, status);
        }
        lock.lock();
        try {
            return original.call(typePredicate, posPredicate, pos, distance, status);
        } finally {
            lock.unlock();
        }
    }

    /**
     * getRandom takes status before pos, distance and random. The arguments to original.call must
     * follow the target's declaration order, or values would land in the wrong parameters. The
     * RandomSource is also consumed inside the locked region.
     */
    @WrapMethod(method = "getRandom")
    private Optional<BlockPos> skein$lockGetRandom(
            final Predicate<Holder<PoiType>> typePredicate,
            final Predicate<BlockPos> posPredicate,
            final PoiManager.Occupancy status,
            final BlockPos pos,
            final int distance,
            final RandomSource random,
            final Operation<Optional<BlockPos>> original) {
        final ReentrantLock lock = skein$lock();
        if (lock.isHeldByCurrentThread()) {
            return original.call(typePredicate, posPredicate, status, pos, distance, random);
        }
        lock.lock();
        try {
            return original.call(typePredicate, posPredicate, status, pos, distance, random);
        } finally {
            lock.unlock();
        }
    }
}
