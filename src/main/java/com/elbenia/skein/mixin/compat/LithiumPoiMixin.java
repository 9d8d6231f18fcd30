/*
 * Makes two Lithium-added PoiManager lookups run while holding the ReentrantLock that the same
 * manager exposes through SkeinPoiIndex. Each wrapper takes the lock, passes its arguments
 * unchanged to the original method via Operation.call, and releases the lock in finally, so an
 * exception from the lookup cannot leave it held.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.util.Pair;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.SkeinPoiIndex;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;

import org.spongepowered.asm.mixin.Mixin;

@HookFor({})
@Mixin(value = PoiManager.class, remap = false)
public abstract class LithiumPoiMixin {
    // Serializes Lithium's POI lookups on the shared POI lock.
    @WrapMethod(method = "lithium$takeAt")
    private Optional<BlockPos> skein$lockTakeAt(Predicate<Holder<PoiType>> typePredicate, BiPredicate<Holder<PoiType>, BlockPos> combinedTypePosPredicate, BlockPos pos, Operation<Optional<BlockPos>> original) {
        // The cast throws ClassCastException unless this PoiManager also implements SkeinPoiIndex.
        ReentrantLock lock = ((SkeinPoiIndex)this).skein$poiLock();
        lock.lock();
        try {
            return original.call(typePredicate, combinedTypePosPredicate, pos);
        } finally {
            lock.unlock();
        }
    }

    // Uses the same lock-call-unlock pattern for the nearest-N search, and ReentrantLock lets a
    // thread that already holds the lock take it again.
    @WrapMethod(method = "lithium$getNClosestFirstWithType")
    private Collection<Pair<Holder<PoiType>, BlockPos>> skein$lockNClosest(Predicate<Holder<PoiType>> typePredicate, Predicate<BlockPos> posPredicate, BlockPos pos, int radius, PoiManager.Occupancy status, long limit, Operation<Collection<Pair<Holder<PoiType>, BlockPos>>> original) {
        ReentrantLock lock = ((SkeinPoiIndex)this).skein$poiLock();
        lock.lock();
        try {
            // Copy while still holding the lock so callers get a stable snapshot.
            return List.copyOf(original.call(typePredicate, posPredicate, pos, radius, status, limit));
        } finally {
            lock.unlock();
        }
    }
}
