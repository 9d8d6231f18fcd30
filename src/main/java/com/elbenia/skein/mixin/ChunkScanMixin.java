package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.ChunkScan;
import com.elbenia.skein.core.ChunkTicker;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ServerChunkCache side of the chunk scan: a dense array snapshot for tickChunks, the
 * ticking-chunk lookups done in one pass, the chunk map's two ticking walks through
 * {@link ChunkScan.TickingWalk}, and the broadcast pass filter. The random ticks of the chunk
 * loop go to {@link ChunkTicker}.
 */
@HookFor(Hooks.Feature.CHUNK_SCAN)
@Mixin(ServerChunkCache.class)
public abstract class ChunkScanMixin {
    @Shadow @Final ServerLevel level;

    @Unique private ChunkHolder[] skein$scanHolders = new ChunkHolder[0];
    // Pooled snapshot used when the chunk map is walked here.
    @Unique private ChunkHolder[] skein$ownHolders = new ChunkHolder[0];
    @Unique private LevelChunk[] skein$scanChunks = new LevelChunk[0];
    @Unique private int skein$scanFilled;
    // Walk monitor: compares the map's walk against the visible snapshot. After
    // SKEIN$CHECKS matching sources the snapshot is served directly; one mismatch stops
    // both the checks and the serving.
    @Unique private Object skein$checkedSource;
    @Unique private boolean skein$walkIsVisible;
    @Unique private int skein$walkChecks;
    @Unique private static final int SKEIN$CHECKS = 8;
    // Serving state; -1 disables the ticking-chunk redirect.
    @Unique private int skein$scanSize = -1;
    @Unique private int skein$scanNext;
    // The random tick speed of the chunks collected this tick.
    @Unique private int skein$randomTickSpeed;

    @WrapOperation(method = "tickChunks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkMap;getChunks()Ljava/lang/Iterable;"))
    private Iterable<ChunkHolder> skein$snapshotHolders(ChunkMap chunkMap,
            Operation<Iterable<ChunkHolder>> original) {
        // Reset first, so no early return leaves an earlier tick's size serving lookups.
        skein$scanSize = -1;
        if (!ChunkScan.eligible() || DimensionTicker.isQuarantined(level)) {
            // Drop the visible cache's references.
            if (chunkMap instanceof ChunkScan.Visible visible) visible.skein$forgetVisible();
            return original.call(chunkMap);
        }
        ChunkScan.Visible v = (ChunkScan.Visible) chunkMap;
        final Object source = v.skein$visibleSource();
        ChunkHolder[] buf;
        int n;
        // Serve the snapshot when the walk matched it, and either this source was already checked
        // or all SKEIN$CHECKS passed.
        if (skein$walkIsVisible && (source == skein$checkedSource || skein$walkChecks >= SKEIN$CHECKS)) {
            // Walk known to match the visible snapshot: serve it without walking.
            buf = v.skein$visibleHolders();
            n = v.skein$visibleCount();
        } else {
            buf = skein$ownHolders;
            n = 0;
            for (ChunkHolder holder : original.call(chunkMap)) {
                // Doubles with a 1024 floor: 0 becomes 1024 and 1024 becomes 2048.
                if (n == buf.length) buf = Arrays.copyOf(buf, Math.max(1024, n * 2));
                buf[n++] = holder;
            }
            skein$ownHolders = buf;
            if (source != skein$checkedSource && skein$walkChecks < SKEIN$CHECKS) {
                // Compares the count, then the holders in order.
                boolean same = n == v.skein$visibleCount()
                        && Arrays.equals(buf, 0, n, v.skein$visibleHolders(), 0, n);
                skein$walkIsVisible = same;
                // A mismatch sets the counter to SKEIN$CHECKS with skein$walkIsVisible false, so
                // neither the serving branch nor this check runs again.
                skein$walkChecks = same ? skein$walkChecks + 1 : SKEIN$CHECKS;
                // Once the checks are over there is no source left to remember.
                skein$checkedSource = skein$walkChecks < SKEIN$CHECKS ? source : null;
            }
        }
        skein$scanHolders = buf;
        // Sized to the holder array, so any index below n fits.
        if (skein$scanChunks.length < buf.length) skein$scanChunks = new LevelChunk[buf.length];
        skein$scanFilled = n;
        skein$scanNext = 0;
        // Below minHolders the ticking-chunk redirect stays off.
        skein$scanSize = n >= ChunkScan.minHolders ? n : -1;
        // A view over buf, not a copy, and the caller sees only the first n holders.
        return Arrays.asList(buf).subList(0, n);
    }

    @WrapOperation(method = "tickChunks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkHolder;getTickingChunk()Lnet/minecraft/world/level/chunk/LevelChunk;"))
    private LevelChunk skein$scannedTickingChunk(ChunkHolder holder,
            Operation<LevelChunk> original) {
        int n = skein$scanSize;
        if (n < 0) return original.call(holder);
        // Assumes tickChunks asks once per holder in snapshot order, so call number i pairs with
        // holders[i].
        int i = skein$scanNext++;
        ChunkHolder[] holders = skein$scanHolders;
        LevelChunk[] out = skein$scanChunks;
        if (i == 0) {
            // The first lookup resolves every snapshot holder in one pass.
            ChunkScan.run(level, n, k -> out[k] = original.call(holders[k]));
        }
        // The holder must be the same object at the expected position. Any index at or past n also
        // falls back.
        if (i < n && holders[i] == holder) return out[i];
        // Lookup order left the snapshot: stop serving and use the live lookup.
        skein$scanSize = -1;
        return original.call(holder);
    }

    @WrapOperation(method = "tickChunks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkMap;collectSpawningChunks(Ljava/util/List;)V"))
    private void skein$scanSpawningChunks(ChunkMap chunkMap, List<LevelChunk> out, Operation<Void> original) {
        // A scan that declines leaves the list untouched, and the chunk map walks it itself.
        if (!ChunkScan.eligible() || DimensionTicker.isQuarantined(level)
                || !((ChunkScan.TickingWalk) chunkMap).skein$scanSpawningChunks(out)) {
            original.call(chunkMap, out);
        }
    }

    @WrapOperation(method = "tickChunks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkMap;forEachBlockTickingChunk(Ljava/util/function/Consumer;)V"))
    private void skein$scanBlockTickingChunks(ChunkMap chunkMap, Consumer<LevelChunk> action,
            Operation<Void> original) {
        List<LevelChunk> found = new ArrayList<>();
        if (ChunkScan.eligible() && !DimensionTicker.isQuarantined(level)
                && ((ChunkScan.TickingWalk) chunkMap).skein$scanBlockTickingChunks(found)) {
            found.forEach(action);
        } else {
            original.call(chunkMap, action);
        }
    }

    // The random-tick phase spans the block-ticking walk and the chunk loop, and closes before
    // the broadcast so that the blocks the ticks changed go out this tick.
    @HookFor(Hooks.Feature.RANDOM_TICKS)
    @Inject(method = "tickChunks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkMap;forEachBlockTickingChunk(Ljava/util/function/Consumer;)V"))
    private void skein$beginRandomTicks(CallbackInfo ci) {
        ChunkTicker.begin(level);
    }

    @HookFor(Hooks.Feature.RANDOM_TICKS)
    @WrapOperation(method = "tickChunks", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;tickChunk(Lnet/minecraft/world/level/chunk/LevelChunk;I)V"))
    private void skein$collectChunk(ServerLevel serverLevel, LevelChunk chunk, int randomTickSpeed,
            Operation<Void> original) {
        if (ChunkTicker.collecting(serverLevel)) {
            skein$randomTickSpeed = randomTickSpeed;
            ChunkTicker.collect(serverLevel, chunk);
        } else {
            original.call(serverLevel, chunk, randomTickSpeed);
        }
    }

    @HookFor(Hooks.Feature.RANDOM_TICKS)
    @Inject(method = "tickChunks", at = @At(value = "INVOKE",
            target = "Ljava/util/List;forEach(Ljava/util/function/Consumer;)V"))
    private void skein$finishRandomTicks(CallbackInfo ci) {
        // The speed is the one the collected chunks were handed; with none collected it is unused.
        ChunkTicker.finish(level, skein$randomTickSpeed);
    }

    @WrapOperation(method = "tickChunks", at = @At(value = "INVOKE",
            target = "Ljava/util/List;forEach(Ljava/util/function/Consumer;)V"))
    private <E> void skein$broadcastChangedOnly(List<E> entries, Consumer<? super E> broadcast,
            Operation<Void> original) {
        if (ChunkScan.eligible() && entries.size() >= ChunkScan.minHolders
                && !DimensionTicker.isQuarantined(level)) {
            // Only the entries that ChunkScan.changed returns are broadcast.
            original.call(ChunkScan.changed(level, entries), broadcast);
        } else {
            original.call(entries, broadcast);
        }
    }

    @Inject(method = "tickChunks", at = @At("RETURN"))
    private void skein$releaseScan(CallbackInfo ci) {
        // Drop the pooled references after every tick.
        if (skein$scanHolders == skein$ownHolders) {
            Arrays.fill(skein$ownHolders, 0, skein$scanFilled, null);
        }
        Arrays.fill(skein$scanChunks, 0, skein$scanFilled, null);
        skein$scanFilled = 0;
        skein$scanSize = -1;
    }
}
