package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TrackingPass;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectCollection;

import java.util.Arrays;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Walks a level's tracked entities through {@link TrackingPass} when the walk is eligible, and caches each chunk's
 * entity-ticking answer for the rest of the tick.
 */
@HookFor(Hooks.Feature.ENTITY_TRACKING)
@Mixin(ChunkMap.class)
public abstract class EntityTrackingMixin {
    @Final
    @Shadow
    ServerLevel level;

    // Reused by every tick() of this chunk map.
    @Unique
    private final TrackingPass.Walk skein$walk = new TrackingPass.Walk();

    @Shadow
    public abstract DistanceManager getDistanceManager();

    @WrapOperation(method = "tick()V",
            at = @At(value = "INVOKE", ordinal = 0, remap = false,
                    target = "Lit/unimi/dsi/fastutil/ints/Int2ObjectMap;values()Lit/unimi/dsi/fastutil/objects/ObjectCollection;"))
    @HookFor(value = Hooks.Feature.ENTITY_TRACKING, yieldsUntil = "skein$sendCollected")
    private ObjectCollection<?> skein$walkOnPool(Int2ObjectMap<?> tracked, Operation<ObjectCollection<?>> original) {
        // The vanilla collection is fetched first, so it can be returned unchanged whenever the
        // walk is skipped.
        ObjectCollection<?> values = original.call(tracked);
        // Levels with fewer than minEntities tracked entities, or quarantined levels, keep the
        // vanilla iteration.
        if (!TrackingPass.eligible() || tracked.size() < TrackingPass.minEntities
                || DimensionTicker.isQuarantined(this.level)) {
            return values;
        }
        // tick() iterates whatever this returns, and sendCollected below answers from the same
        // walk.
        return this.skein$walk.prepare(this.level, this.getDistanceManager(), values, tracked.size());
    }

    /**
     * Sends what the walk collected for this entity; an entity the walk did not handle runs the vanilla
     * {@code sendChanges()}.
     */
    @WrapOperation(method = "tick()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerEntity;sendChanges()V"))
    private void skein$sendCollected(ServerEntity entity, Operation<Void> original) {
        if (!this.skein$walk.sendCollected(entity)) {
            original.call(entity);
        }
    }

    @Inject(method = "tick()V", at = @At("RETURN"))
    private void skein$finishWalk(CallbackInfo ci) {
        // This runs at every normal return of tick(), whether or not prepare ran this tick.
        this.skein$walk.finish();
    }

    // Per-tick cache of inEntityTickingRange answers, direct-mapped by chunk hash. A slot counts only while its
    // generation is the current one.
    @Unique
    private final long[] skein$trackedChunks = new long[SKEIN$SLOTS];
    /**
     * The three arrays are indexed by the same slot and must all be SKEIN$SLOTS long.
     */
    @Unique
    private final int[] skein$trackedGeneration = new int[SKEIN$SLOTS];
    @Unique
    private final boolean[] skein$trackedTicking = new boolean[SKEIN$SLOTS];
    @Unique
    private int skein$generation;

    /**
     * Slots start at generation 0, so nothing matches before the first tick raises it to 1.
     */
    @Inject(method = "tick()V", at = @At("HEAD"))
    private void skein$forgetTrackedChunks(CallbackInfo ci) {
        // A new generation invalidates every slot; on wrap-around the slots are cleared instead.
        if (++this.skein$generation == 0) {
            this.skein$generation = 1;
            Arrays.fill(this.skein$trackedGeneration, 0);
        }
    }

    /**
     * Answers repeated queries for one chunk within a tick from the cache. A chunk hashing to an occupied slot asks the
     * distance manager and takes the slot over.
     */
    @WrapOperation(method = "tick()V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ChunkMap$DistanceManager;inEntityTickingRange(J)Z"))
    private boolean skein$sameChunkSameAnswer(@Coerce DistanceManager manager, long chunk, Operation<Boolean> original) {
        // With the hook off, nothing is cached and no slot is written.
        if (!SkeinConfig.Live.trackingHooks) {
            return original.call(manager, chunk);
        }

        // The mask needs SKEIN$SLOTS to be a power of two, and mix spreads neighbouring chunk keys
        // across slots. With 256 slots the mask is 0xFF, giving slots 0..255.
        int slot = (int) HashCommon.mix(chunk) & (SKEIN$SLOTS - 1);
        // The generation rules out answers from earlier ticks, and the key rules out another chunk
        // sharing the slot.
        if (this.skein$trackedGeneration[slot] == this.skein$generation && this.skein$trackedChunks[slot] == chunk) {
            return this.skein$trackedTicking[slot];
        }

        boolean ticking = original.call(manager, chunk);
        // A collision overwrites the slot, so the cost is only one more query later.
        this.skein$trackedChunks[slot] = chunk;
        this.skein$trackedTicking[slot] = ticking;
        this.skein$trackedGeneration[slot] = this.skein$generation;
        return ticking;
    }

    /**
     * This must equal the arrays' length and stay a power of two.
     */
    @Unique private static final int SKEIN$SLOTS = 256;
}
