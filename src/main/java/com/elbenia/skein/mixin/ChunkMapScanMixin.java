package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.ChunkScan;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TickContext;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectCollection;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectIterators;

import java.util.Arrays;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * ChunkMap side of the chunk scan: a cached snapshot of the visible holders, and the
 * {@code processUnloads} walk narrowed to the holders that may save.
 */
@HookFor(Hooks.Feature.CHUNK_SCAN)
@Mixin(ChunkMap.class)
public abstract class ChunkMapScanMixin implements ChunkScan.Visible {
    @Shadow @Final ServerLevel level;
    @Shadow private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap;
    @Shadow @Final private PoiManager poiManager;
    @Shadow @Final private Long2LongMap chunkSaveCooldowns;

    // Snapshot of visibleChunkMap's values, rebuilt whenever the map instance changes.
    @Unique
    private Long2ObjectLinkedOpenHashMap<ChunkHolder> skein$visibleSource;
    @Unique
    private ChunkHolder[] skein$visible = new ChunkHolder[0];
    @Unique
    private int skein$visibleCount;
    // Per-tick maySave answers, refilled in place; length only grows.
    @Unique
    private boolean[] skein$maySave = new boolean[0];

    @Override
    public ChunkHolder[] skein$visibleHolders() {
        skein$refreshVisible();
        return skein$visible;
    }

    @Override
    public int skein$visibleCount() {
        skein$refreshVisible();
        return skein$visibleCount;
    }

    @Override
    public Object skein$visibleSource() {
        skein$refreshVisible();
        return skein$visibleSource;
    }

    @Override
    public void skein$forgetVisible() {
        if (skein$visibleSource != null) {
            // Drop the snapshot's references.
            Arrays.fill(skein$visible, 0, skein$visibleCount, null);
            skein$visibleCount = 0;
            skein$visibleSource = null;
        }
    }

    @Unique
    private void skein$refreshVisible() {
        Long2ObjectLinkedOpenHashMap<ChunkHolder> current = visibleChunkMap;
        // Identity check: the snapshot is rebuilt only when the field holds a different map
        // instance, so edits made inside the same instance are not picked up.
        if (current == skein$visibleSource) return;
        int n = current.size();
        ChunkHolder[] buf = skein$visible;
        // Grow when needed; shrink when the array is far larger than the current size.
        if (buf.length < n || buf.length > Math.max(1024, n * 4)) {
            // For example, n = 2000 gives 2500 slots, and any n up to 819 gets the 1024 floor. An
            // array of 5000 with n = 1000 exceeds 4000, so it is replaced.
            buf = new ChunkHolder[Math.max(1024, n + (n >> 2))]; // +25% growth headroom
        }
        int i = 0;
        for (ChunkHolder holder : current.values()) {
            buf[i++] = holder;
        }
        // A reused array may still hold stale references past the new count.
        if (buf == skein$visible) {
            // Clears the slots from i up to the old count. When the new count is larger, Math.max
            // makes the range empty.
            Arrays.fill(buf, i, Math.max(i, skein$visibleCount), null);
        }
        skein$visible = buf;
        skein$visibleCount = i;
        skein$visibleSource = current;
    }

    @WrapOperation(method = "processUnloads", at = @At(value = "INVOKE",
            target = "Lit/unimi/dsi/fastutil/objects/ObjectCollection;iterator()Lit/unimi/dsi/fastutil/objects/ObjectIterator;"))
    private ObjectIterator<ChunkHolder> skein$maySaveOnly(ObjectCollection<ChunkHolder> holders,
            Operation<ObjectIterator<ChunkHolder>> original) {
        if (!ChunkScan.eligible() || DimensionTicker.isQuarantined(level)) {
            // Falling back also drops the snapshot, so it holds no holders while the narrowing is
            // off.
            skein$forgetVisible();
            return original.call(holders);
        }
        // Only the visible map's own values are narrowed.
        if (holders != visibleChunkMap.values()) {
            return original.call(holders);
        }
        if (!TickContext.owns(level)) {
            // Outside this level's own tick, fall back while another tick or phase runs.
            if (TickContext.current() != null || DimensionTicker.phaseActive()) {
                return original.call(holders);
            }
        }
        skein$refreshVisible();
        int n = skein$visibleCount;
        // Small maps take the full walk.
        if (n < ChunkScan.minSaveHolders) {
            return original.call(holders);
        }
        ChunkHolder[] buf = skein$visible;
        boolean[] answers = skein$maySave;
        if (answers.length < n) {
            // Sized to the snapshot array's capacity, which is at least n, so it is replaced less
            // often.
            answers = skein$maySave = new boolean[buf.length];
        }
        final boolean[] ans = answers;
        // One timestamp for every holder, so all cooldown checks see the same moment.
        final long now = System.currentTimeMillis();
        final Long2LongMap cooldowns = chunkSaveCooldowns;
        final ChunkScan.Dirt poi = (ChunkScan.Dirt) poiManager;
        ChunkScan.runSaveScan(level, n, i -> ans[i] = ChunkScan.maySave(buf[i], now, cooldowns, poi));
        // Collect the holders that may save into a right-sized array.
        int hits = 0;
        for (int i = 0; i < n; i++) {
            if (ans[i]) hits++;
        }
        // A fresh array, so a later refresh of the snapshot cannot change what processUnloads
        // iterates.
        ChunkHolder[] out = new ChunkHolder[hits];
        int j = 0;
        // Stops once every hit is placed, and keeps the snapshot order.
        for (int i = 0; j < hits; i++) {
            if (ans[i]) out[j++] = buf[i];
        }
        return ObjectIterators.wrap(out);
    }
}
