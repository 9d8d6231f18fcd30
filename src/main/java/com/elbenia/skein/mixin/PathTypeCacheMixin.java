package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.PathTypeEntry;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathTypeCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Replaces the vanilla {@code PathTypeCache} storage with a fixed-size array of atomic
 * {@code packed position -> PathTypeEntry} slots, so several threads can use the cache at once.
 *
 * <p>Misses compute the path type through {@link WalkNodeEvaluatorInvoker}. Colliding positions
 * overwrite each other's slot. When the {@code IN_LEVEL} hook is off, the vanilla bodies run.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(PathTypeCache.class)
public abstract class PathTypeCacheMixin {

    /**
     * Must equal the array length minus one, and the length must be a power of two. 4095 keeps the
     * low 12 bits.
     */
    @Unique
    private static final int SKEIN_MASK = 4096 - 1;

    @Unique
    private final AtomicReferenceArray<PathTypeEntry> skein$slots = new AtomicReferenceArray<>(4096);

    @WrapMethod(method = "getOrCompute")
    private PathType skein$getOrCompute(BlockGetter level, BlockPos pos, Operation<PathType> original) {
        if (!Hooks.allows(Hooks.Feature.IN_LEVEL)) return original.call(level, pos);
        long packed = pos.asLong();
        int slot = skein$index(packed);
        PathTypeEntry entry = skein$slots.get(slot);
        // The full packed position is compared, so a slot held by a colliding position counts as a
        // miss, never a wrong type.
        if (entry != null && entry.position() == packed) return entry.type();
        PathType type = WalkNodeEvaluatorInvoker.skein$getPathTypeFromState(level, pos);
        // A single atomic store of position and type together; a lost race just recomputes later.
        skein$slots.set(slot, new PathTypeEntry(packed, type));
        return type;
    }

    @WrapMethod(method = "invalidate")
    private void skein$invalidate(BlockPos pos, Operation<Void> original) {
        if (!Hooks.allows(Hooks.Feature.IN_LEVEL)) {
            original.call(pos);
            return;
        }
        long packed = pos.asLong();
        int slot = skein$index(packed);
        PathTypeEntry entry = skein$slots.get(slot);
        // compareAndSet clears the slot only if it still holds this exact entry, so an entry
        // stored concurrently survives.
        if (entry != null && entry.position() == packed) skein$slots.compareAndSet(slot, entry, null);
    }

    @Unique
    private static int skein$index(long position) {
        // mix spreads the key's bits before masking, so nearby positions don't pile into the same
        // low-bit slots.
        return ((int)HashCommon.mix(position)) & SKEIN_MASK;
    }
}
