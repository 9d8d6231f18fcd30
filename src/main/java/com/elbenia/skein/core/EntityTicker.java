package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.dolphin.Dolphin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.phys.AABB;

/**
 * Parallel entity ticking for a level. Entities are filed into a spatial partition by position and
 * reach and then ticked by {@link ParallelPass}; entities that cannot be filed safely are pinned.
 * When the pass is not eligible, the given serial pass runs instead.
 */
public final class EntityTicker {

    private EntityTicker() {
    }

    public static void run(ServerLevel level, EntityTickList list, Consumer<Entity> action,
            Runnable serial) {
        PhaseGovernor governor = ((SkeinLevel) level).skein$governor();
        boolean eligible = Skein.pool() != null
                && SkeinConfig.Live.enabled
                && SkeinConfig.Live.entities
                && SkeinCompat.allows(TickMetrics.Phase.ENTITIES)
                && !DimensionTicker.isQuarantined(level)
                && Profiler.get() instanceof InactiveProfiler;
        // Both branches call finish, so every begin is matched by a finish even when a tick
        // throws.
        if (!governor.begin(TickMetrics.Phase.ENTITIES, eligible)) {
            try {
                serial.run();
            } finally {
                governor.finish(TickMetrics.Phase.ENTITIES);
            }
            return;
        }
        try {
            run(level, list, action);
        } finally {
            governor.finish(TickMetrics.Phase.ENTITIES);
        }
    }

    private static void run(ServerLevel level, EntityTickList list, Consumer<Entity> action) {
        SkeinLevel skeinLevel = (SkeinLevel) level;
        ClusterPass cluster = skeinLevel.skein$clusterPass();
        Partition<Entity> partition = skeinLevel.skein$entityPartition();
        // The ordinary grid is set first; it may be replaced by the fine grid before anything is
        // filed.
        partition.begin(SkeinConfig.Live.grid);
        LoadedAround.begin(level);
        List<Entity> snapshot = cluster.snapshot();
        List<Entity> candidates = cluster.candidates();
        List<Entity> others = cluster.others();
        // These lists belong to the cluster pass and are reused every tick, so they are cleared
        // before being filled.
        snapshot.clear();
        candidates.clear();
        others.clear();
        try {
            list.forEach(snapshot::add);
            if (snapshot.size() < SkeinConfig.Live.minEntities) {
                runSerially(snapshot, action);
                return;
            }
            for (Entity entity : snapshot) {
                if (isClusterable(entity)) {
                    candidates.add(entity);
                } else {
                    others.add(entity);
                }
            }
            // Clusterable entities run through the cluster pass first; if it does not run, they are
            // filed into the partition with the rest.
            boolean ranCluster = false;
            if (candidates.size() >= SkeinConfig.Live.minClusterEntities) {
                cluster.isolate(level, SkeinConfig.Live.clusterIsolation);
                // The size is checked again after isolation, and the cluster pass runs only if
                // enough candidates still remain.
                ranCluster = candidates.size() >= SkeinConfig.Live.minClusterEntities
                        && cluster.run(level, candidates, action);
            }
            // The fine grid is used when forced, or when enough entities are placed, the ordinary
            // grid was judged crowded and no remeasure is due.
            Grid fine = SkeinConfig.Live.fineGrid;
            int placing = others.size() + (ranCluster ? 0 : candidates.size());
            boolean onFine = fine != null
                    && (forceFineGrid
                            || (SkeinConfig.Live.fineGridMinEntities > 0
                                    && placing >= SkeinConfig.Live.fineGridMinEntities
                                    && partition.crowded()
                                    && !partition.remeasure(REMEASURE_TICKS)));
            if (onFine) {
                partition.begin(fine);
                FINE_GRID_TICKS.increment();
            }
            // When the cluster pass ran, its candidates are left out so they are not filed and
            // ticked a second time.
            fileAll(level, partition, others, ranCluster ? List.of() : candidates);
            if (!ParallelPass.run(level, partition, action, TickMetrics.Phase.ENTITIES, "entity")) {
                // Every filed entity is ticked on this thread, including pinned ones.
                runSerially(partition.all(), action);
            } else {
                // Crowding is judged only after a parallel pass that succeeded.
                judgeCrowding(partition, onFine);
            }
        } finally {
            // This also runs after the early serial return. The reused lists are emptied so they
            // hold no entities between ticks.
            partition.release();
            snapshot.clear();
            candidates.clear();
            others.clear();
        }
    }

    /** Ticks every entity in list order on the calling thread. */
    private static void runSerially(List<Entity> entities, Consumer<Entity> action) {
        for (int i = 0; i < entities.size(); i++) {
            action.accept(entities.get(i));
        }
    }

    /** Entity count at or above which footprints are computed in parallel. */
    public static volatile int minParallelFiling = 512;

    /** Cells per pool runner below which the partition is marked crowded. */
    public static volatile double crowdedCellsPerThread = 2;

    /**
     * Interval handed to remeasure when deciding whether to switch to the fine grid.
     */
    private static final int REMEASURE_TICKS = 100;

    /** Forces the fine grid whenever one is configured. */
    public static volatile boolean forceFineGrid;

    /**
     * After a parallel pass on the ordinary grid, measures crowding so the next tick can decide
     * whether to use the fine grid.
     */
    private static void judgeCrowding(Partition<Entity> partition, boolean onFine) {
        SkeinPool pool = Skein.pool();
        // On the fine grid nothing is measured, so the crowded flag set on the ordinary grid
        // carries over.
        if (pool == null || onFine) {
            return;
        }
        partition.measureCrowding(pool.runners());
        // For example, with 8 runners a crowding of 1.5 cells per runner is below the default of
        // 2, so the partition is marked crowded.
        partition.crowded(partition.crowding() < crowdedCellsPerThread);
    }

    private static final LongAdder FINE_GRID_TICKS = new LongAdder();

    /** Entity passes that ran on the fine grid. */
    public static long fineGridTicks() {
        return FINE_GRID_TICKS.sum();
    }

    /**
     * When on, every footprint computed by the parallel filing is checked against a recomputation on
     * the calling thread.
     */
    public static volatile boolean compareFiling;

    /**
     * These counters are shared by every level.
     */
    private static final LongAdder FILING_COMPARED = new LongAdder();
    private static final LongAdder FILING_DIFFERED = new LongAdder();

    /** Footprints compared against their recomputation. */
    public static long filingCompared() {
        return FILING_COMPARED.sum();
    }

    /** Of those, how many differed. */
    public static long filingDiffered() {
        return FILING_DIFFERED.sum();
    }

    /**
     * Files {@code others} and then {@code candidates}, in that order.
     *
     * <p>On the parallel path each slice writes only its own entries of the two arrays; the writes
     * into the partition stay on the calling thread, in index order.
     */
    private static void fileAll(ServerLevel level, Partition<Entity> partition,
            List<Entity> others, List<Entity> candidates) {
        int split = others.size();
        int count = split + candidates.size();
        SkeinPool pool = Skein.pool();
        // Parallel filing needs at least minParallelFiling entities and a pool of two or more
        // runners.
        if (count < minParallelFiling || pool == null || pool.size() < 2) {
            for (int i = 0; i < split; i++) {
                file(partition, others.get(i));
            }
            for (int i = 0; i < candidates.size(); i++) {
                file(partition, candidates.get(i));
            }
            return;
        }
        boolean[] pinned = new boolean[count];
        // Each entity gets three slots: x, z and reach. Entity 2 uses spans[6] to spans[8], and
        // the slots of pinned entries stay unused.
        double[] spans = new double[count * 3];
        // Each slice writes only its own index in both arrays, so no locking is needed.
        Slices.run(level, count, i -> {
            Entity entity = i < split ? others.get(i) : candidates.get(i - split);
            if (isPinned(entity)) {
                pinned[i] = true;
                return;
            }
            int at = i * 3;
            spans[at] = entity.getX();
            spans[at + 1] = entity.getZ();
            spans[at + 2] = reachBeyondMargin(entity);
        });
        // The check only counts differences; the filing below still uses the values computed in
        // parallel.
        if (compareFiling) {
            for (int i = 0; i < count; i++) {
                Entity entity = i < split ? others.get(i) : candidates.get(i - split);
                int at = i * 3;
                boolean pin = isPinned(entity);
                boolean same = pin == pinned[i]
                        && (pin || (entity.getX() == spans[at]
                                && entity.getZ() == spans[at + 1]
                                && Double.compare(reachBeyondMargin(entity), spans[at + 2]) == 0));
                FILING_COMPARED.increment();
                if (!same) {
                    FILING_DIFFERED.increment();
                }
            }
        }
        // Filing runs others first and then candidates, the same order as the serial path.
        for (int i = 0; i < count; i++) {
            Entity entity = i < split ? others.get(i) : candidates.get(i - split);
            if (pinned[i]) {
                partition.pin(entity);
                continue;
            }
            int at = i * 3;
            double x = spans[at];
            double z = spans[at + 1];
            double reach = spans[at + 2];
            // For x = 10 and reach = 4, the footprint spans x from 6 to 14.
            partition.place(entity, x - reach, x + reach, z - reach, z + reach);
        }
    }

    /** Pins the entity or places it into the partition by its footprint. */
    private static void file(Partition<Entity> partition, Entity entity) {
        if (isPinned(entity)) {
            partition.pin(entity);
            return;
        }
        // The footprint is centered on the entity's position and widened by its reach.
        double reach = reachBeyondMargin(entity);
        partition.place(entity, entity.getX() - reach, entity.getX() + reach,
                entity.getZ() - reach, entity.getZ() + reach);
    }

    /**
     * Whether this entity may run in the cluster pass. {@link #isPinned} runs only for types on the
     * cluster allow-list.
     */
    private static boolean isClusterable(Entity entity) {
        return SkeinConfig.Live.clusterEntities
                && !SkeinConfig.Live.clusterTypes.isEmpty()
                && SkeinConfig.Live.clusterTypes.containsKey(entity.getType())
                && !isPinned(entity);
    }

    /**
     * How far beyond the border margin an entity's influence reaches: its body, its item merge reach
     * or its follow range, whichever is largest.
     */
    private static double reachBeyondMargin(Entity entity) {
        // The body term is floored at zero, so the result is never negative even when the merge or
        // follow reach is below the margin. With a body reach of 3.3, a margin of 2 and a follow
        // range of 16, the result is 14.
        double reach = Math.max(0.0, bodyReach(entity) - SkeinConfig.Live.borderMargin);
        if (entity instanceof ItemEntity) {
            return Math.max(reach, ItemMerging.reach(entity) - SkeinConfig.Live.borderMargin);
        }
        if (entity instanceof LivingEntity living
                && living.getAttributes().hasAttribute(Attributes.FOLLOW_RANGE)) {
            return Math.max(reach, living.getAttributeValue(Attributes.FOLLOW_RANGE)
                    - SkeinConfig.Live.borderMargin);
        }
        return reach;
    }

    /** The furthest the entity's bounding box extends in either axis, measured from its position. */
    private static double bodyReach(Entity entity) {
        AABB box = entity.getBoundingBox();
        double x = entity.getX();
        double z = entity.getZ();
        double body = Math.max(Math.max(box.maxX - x, x - box.minX), Math.max(box.maxZ - z, z - box.minZ));
        // A non-finite or huge box is capped so it cannot reach the partition as is.
        return !Double.isFinite(body) ? 65536.0 : Math.min(body, 65536.0) + 3.0;
    }

    /** Whether the allay remembers a note block in this dimension whose chunk is not loaded. */
    private static boolean likesUnloadedNoteBlock(Allay allay) {
        Optional<GlobalPos> liked = allay.getBrain().getMemory(MemoryModuleType.LIKED_NOTEBLOCK_POSITION);
        return liked.isPresent()
                && liked.get().dimension() == allay.level().dimension()
                && !allay.level().hasChunkAt(liked.get().pos());
    }

    private static boolean isPinned(Entity entity) {
        // Multipart entities, riders and vehicles are always pinned.
        if (entity.isMultipartEntity()
                || entity.getVehicle() != null
                || !entity.getPassengers().isEmpty()) {
            return true;
        }
        if (SkeinConfig.Live.pinPlayers && entity instanceof ServerPlayer) {
            return true;
        }
        // Villagers that level up on this tick.
        if (entity instanceof SkeinVillager villager && villager.skein$levelsUpThisTick()) {
            return true;
        }
        // A thrown ender pearl teleports its thrower.
        if (entity instanceof ThrownEnderpearl) {
            return true;
        }
        if (entity instanceof Allay allay && likesUnloadedNoteBlock(allay)) {
            return true;
        }
        if (entity instanceof Dolphin dolphin && dolphin.gotFish()) {
            return true;
        }
        // Explosives whose rays reach past the loaded margin.
        if (entity instanceof SkeinExplosive explosive) {
            double reach = ExplosionRays.rayReach(explosive.skein$explosionRadius());
            // The margin is taken as at least 2 chunks, so rays longer than 32 blocks always pin.
            if (reach > Math.max(SkeinConfig.Live.loadedMarginChunks, 2) * 16) {
                return true;
            }
        }
        // Entities whose surroundings are not loaded.
        if (entity.level() instanceof ServerLevel level && !LoadedAround.test(level, entity)) {
            return true;
        }
        // Blacklisted or demoted types.
        return (!SkeinConfig.Live.entityBlacklist.isEmpty()
                && SkeinConfig.Live.entityBlacklist.contains(entity.getType())) || Demotions.entity(entity.getType());
    }
}
