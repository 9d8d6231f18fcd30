package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

/**
 * Collects a level's ticking block entities and runs them, either in ordered groups, through a
 * parallel pass over the partition, or serially in vanilla order.
 */
public final class BlockEntityTicker {
    private BlockEntityTicker() {
    }

    private static boolean eligible(Level level) {
        return level instanceof ServerLevel
                && Skein.pool() != null && SkeinConfig.Live.enabled && SkeinConfig.Live.blockEntities
                && !DimensionTicker.isQuarantined(level)
                && SkeinCompat.allows(TickMetrics.Phase.BLOCK_ENTITIES)
                && Profiler.get() instanceof InactiveProfiler;
    }

    /** Whether level's tick list should be gathered for a parallel pass. */
    public static boolean collecting(Level level) {
        return ((SkeinLevel) level).skein$governor().parallel(TickMetrics.Phase.BLOCK_ENTITIES);
    }

    /** Opens level's block entity tick of this step. */
    public static void begin(Level level) {
        ((SkeinLevel) level).skein$governor().begin(TickMetrics.Phase.BLOCK_ENTITIES, eligible(level));
        ((SkeinLevel) level).skein$blockEntityPartition().begin(SkeinConfig.Live.grid);
    }

    /** Collects ticker for the tick that follows in vanilla's level tick list. */
    public static void collect(Level level, TickingBlockEntity ticker) {
        Partition<TickingBlockEntity> partition = ((SkeinLevel) level).skein$blockEntityPartition();
        // With ordered groups enabled the tickers are only filed here; placement happens at finish.
        if (SkeinConfig.Live.blockEntityOrderLimit > 0) {
            partition.file(ticker);
            return;
        }
        if (isPinned(ticker)) {
            partition.pin(ticker);
        } else {
            BlockPos at = ticker.getPos();
            // Placed as a single point: min and max are both the block's own coordinates.
            partition.place(ticker, at.getX(), at.getX(), at.getZ(), at.getZ());
        }
    }

    /** Ticks level's collected tickers and closes the phase. */
    public static void finish(Level level) {
        try {
            // The phase is closed even when ticking throws, including the ReportedException raised
            // for a fatal ordered-group failure.
            tickCollected(level);
        } finally {
            ((SkeinLevel) level).skein$governor().finish(TickMetrics.Phase.BLOCK_ENTITIES);
        }
    }

    private static void tickCollected(Level level) {
        Partition<TickingBlockEntity> partition = ((SkeinLevel) level).skein$blockEntityPartition();
        List<TickingBlockEntity> all = partition.all();
        if (all.isEmpty()) {
            return;
        }
        Consumer<TickingBlockEntity> action = TickingBlockEntity::tick;
        // Ordered groups are tried first, and the parallel pass only when they decline. Below
        // minBlockEntities, or off a ServerLevel, everything runs serially.
        boolean sharded = level instanceof ServerLevel server && all.size() >= SkeinConfig.Live.minBlockEntities
                && (ordered(server, partition, action)
                || ParallelPass.run(server, partition, action, TickMetrics.Phase.BLOCK_ENTITIES, "block entity"));
        if (!sharded) {
            // Serial fallback, in collection order.
            for (int i = 0; i < all.size(); i++) {
                action.accept(all.get(i));
            }
        }
        partition.release();
    }

    /**
     * Splits the tickers into linked groups by reach and runs groups up to the order limit through
     * {@link OrderedGroups}; members of larger groups are placed back on the partition and run
     * through a parallel pass afterwards. Returns false when ordering is off, there is no pool, or
     * no group is small enough, in which case the partition has been re-placed for the caller.
     */
    private static boolean ordered(ServerLevel level, Partition<TickingBlockEntity> partition,
                                   Consumer<TickingBlockEntity> action) {
        int limit = SkeinConfig.Live.blockEntityOrderLimit;
        SkeinPool pool = Skein.pool();
        if (limit <= 0 || pool == null) {
            return false;
        }
        List<TickingBlockEntity> all = partition.all();
        int n = all.size();
        ClusterPartition<TickingBlockEntity> groups = ((SkeinLevel) level).skein$blockEntityGroups();
        // Grouping distance is 2 * reach + 16. A standard margin of 4 gives 24 blocks; a conduit's
        // reach of 8 gives 32.
        groups.begin(2 * SkeinConfig.Live.borderMargin + 16);
        for (int i = 0; i < n; i++) {
            TickingBlockEntity ticker = all.get(i);
            BlockPos at = ticker.getPos();
            groups.addLinking(ticker, at.getX(), at.getZ(),
                    2 * BlockEntityReach.of(ticker) + 16);
        }
        groups.finish();

        // Groups over the limit are not ordered; their members are marked by rank instead.
        List<ClusterPartition.Group<TickingBlockEntity>> kept = new ArrayList<>();
        // Indexed by a ticker's position in all. It is allocated only once some group exceeds the
        // limit.
        boolean[] covered = null;
        for (ClusterPartition.Group<TickingBlockEntity> g : groups.groups()) {
            if (g.items().size() <= limit) {
                kept.add(g);
            } else {
                if (covered == null) {
                    covered = new boolean[n];
                }
                for (int i = 0; i < g.ranks().size(); i++) {
                    covered[g.ranks().getInt(i)] = true;
                }
            }
        }
        if (kept.isEmpty()) {
            groups.release();
            place(partition, new ArrayList<>(all));
            return false;
        }
        // A single group holding everything: plain vanilla order on this thread.
        if (kept.size() == 1 && covered == null) {
            for (int i = 0; i < n; i++) {
                action.accept(all.get(i));
            }
            groups.release();
            return true;
        }

        // A group runs serially when it holds a pinned ticker or its surroundings are not all loaded.
        LoadedAround.beginTicks(level);
        boolean[] serialGroups = new boolean[kept.size()];
        for (int g = 0; g < kept.size(); g++) {
            List<TickingBlockEntity> items = kept.get(g).items();
            boolean pinned = false;
            for (int i = 0; i < items.size() && !pinned; i++) {
                pinned = isPinned(items.get(i));
            }
            serialGroups[g] = pinned
                    || !LoadedAround.test(level, items, TickingBlockEntity::getPos, BlockEntityReach::of);
        }
        // Members of oversized groups, kept in collection order.
        List<TickingBlockEntity> singletons = null;
        if (covered != null) {
            singletons = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (covered[i]) {
                    singletons.add(all.get(i));
                }
            }
        }
        OrderedGroups.Outcome outcome = OrderedGroups.run(level, pool, kept, serialGroups, n,
                TickMetrics.Phase.BLOCK_ENTITIES, new OrderedGroups.Work<>() {
                    @Override
                    public void tick(TickingBlockEntity ticker) {
                        ticker.tick();
                    }

                    @Override
                    public BlockPos origin(TickingBlockEntity ticker) {
                        return ticker.getPos();
                    }

                    @Override
                    public int reach(TickingBlockEntity ticker) {
                        return BlockEntityReach.of(ticker);
                    }

                    @Override
                    public void failed(ServerLevel failedLevel, TickingBlockEntity ticker, Throwable error) {
                        Skein.LOGGER.error("Skein: {} threw during parallel block entity tick in {}",
                                ticker, failedLevel.dimension().identifier(), error);
                        Demotions.threw(ticker, failedLevel, error);
                    }
                });
        int coveredCount = singletons == null ? 0 : singletons.size();
        TickMetrics.recordPhase(TickMetrics.Phase.BLOCK_ENTITIES, 1, kept.size(),
                n - coveredCount - outcome.serial(), outcome.serial(), outcome.applied());
        groups.release();
        // Throwing skips the release in tickCollected, so the partition is released here first. The
        // governor still closes through finish's finally.
        if (outcome.fatal() != null) {
            partition.release();
            throw new ReportedException(CrashReport.forThrowable(outcome.fatal(),
                    "Exception ticking block entity (Skein block entities phase)"));
        }
        if (singletons != null) {
            // Oversized members go through a parallel pass, or serially in collection order if it
            // declines. true is returned either way, so the caller never runs them a second time.
            place(partition, singletons);
            if (!ParallelPass.run(level, partition, action, TickMetrics.Phase.BLOCK_ENTITIES, "block entity")) {
                for (TickingBlockEntity ticker : singletons) {
                    action.accept(ticker);
                }
            }
        }
        return true;
    }

    /** Restarts the partition and places each ticker at its position, pinning the pinned ones. */
    private static void place(Partition<TickingBlockEntity> partition, List<TickingBlockEntity> tickers) {
        partition.begin(SkeinConfig.Live.grid);
        for (TickingBlockEntity ticker : tickers) {
            if (isPinned(ticker)) {
                partition.pin(ticker);
            } else {
                BlockPos at = ticker.getPos();
                partition.place(ticker, at.getX(), at.getX(), at.getZ(), at.getZ());
            }
        }
    }

    /** Whether ticker runs on the calling thread -- config, or a runtime demotion after it threw. */
    private static boolean isPinned(TickingBlockEntity ticker) {
        Set<BlockEntityType<?>> blacklist = SkeinConfig.Live.blockEntityBlacklist;
        // With no blacklist and no demotions, nothing can be pinned, and the block entity lookup
        // is skipped.
        if (blacklist.isEmpty() && !Demotions.anyBlockEntities()) {
            return false;
        }
        BlockEntity entity = ticker instanceof SkeinTicker skein ? skein.skein$blockEntity() : null;
        // A ticker without a block entity is never pinned.
        return entity != null && (blacklist.contains(entity.getType()) || Demotions.blockEntity(entity.getType()));
    }
}
