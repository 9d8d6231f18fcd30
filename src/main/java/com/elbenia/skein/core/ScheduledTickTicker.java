/*
 * Runs a server level's due scheduled ticks in parallel when that is worthwhile. The caller hands
 * over its queue, a list for ticks that ran, its tick callback and a reusable ClusterPartition.
 * run clusters the ticks by x and z and leaves the queue untouched if it returns false. Otherwise
 * it drains the queue into the ran list and builds one ScheduledTickScope per group. It marks the
 * groups whose surroundings are not all loaded, then lets OrderedGroups run everything through a
 * Work callback. Afterwards it records metrics, releases the partition and rethrows any fatal
 * failure as a crash report.
 */
package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import java.util.List;
import java.util.Queue;
import java.util.function.BiConsumer;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * The scheduled tick phase: a level's due ticks split into groups of nearby ticks and run through
 * {@link OrderedGroups}.
 */
public final class ScheduledTickTicker {
    private ScheduledTickTicker() {}

    /**
     * Any active profiler makes the phase ineligible, as does a missing pool, a quarantined level
     * or a SkeinCompat block on the phase.
     */
    public static boolean eligible(ServerLevel level) {
        return Skein.pool() != null && SkeinConfig.Live.enabled
                && SkeinConfig.Live.scheduledTicks
                && SkeinCompat.allows(TickMetrics.Phase.SCHEDULED_TICKS)
                && !DimensionTicker.isQuarantined(level)
                && Profiler.get() instanceof InactiveProfiler;
    }

    /**
     * Run the due ticks in groups when eligible. Returns false, leaving the queue untouched, when
     * the caller should run them itself.
     */
    public static boolean run(Object scheduler, ServerLevel level, Queue<ScheduledTick<?>> due, List<ScheduledTick<?>> ran,
                              BiConsumer tick, ClusterPartition<ScheduledTick<?>> groups) {
        final var pool = Skein.pool();
        // Returning here happens before the partition is opened, so there is nothing to release.
        if (!eligible(level) || due.size() < SkeinConfig.Live.minScheduledTicks) {
            return false;
        }
        // The partition opens with twice the border margin plus 16; with a margin of 8 that is 32.
        groups.begin(2 * SkeinConfig.Live.borderMargin + 16);
        for (final ScheduledTick<?> tickEntry : due) {
            if (SkeinConfig.Live.scheduledTickBlacklist.contains(tickEntry.type())) {
                // A single blacklisted tick type abandons the whole batch, and the partition must
                // be released before handing the untouched queue back to the caller.
                groups.release();
                return false;
            }
            // Tripwire hooks and tripwire reach further along the wire.
            groups.add(tickEntry, tickEntry.pos().getX(), tickEntry.pos().getZ(), extraReach(tickEntry.type()));
        }
        groups.finish();
        // One group has nothing to run in parallel.
        final var components = groups.groups();
        if (components.size() < 2) {
            // Releasing here keeps the partition reusable, and the queue has not been drained yet.
            groups.release();
            return false;
        }
        // From here on the caller's queue is empty and every tick is in the ran list, so returning
        // true means the caller must not run them again.
        ran.addAll(due);
        due.clear();
        final int total = groups.size();
        final int groupCount = components.size();
        final var scopes = new ScheduledTickScope[groupCount];
        for (int scopeIndex = 0; scopeIndex < groupCount; scopeIndex++) {
            // Each group gets its own scope over its own items, installed on the worker thread
            // only while that group runs.
            scopes[scopeIndex] = new ScheduledTickScope(scheduler, components.get(scopeIndex).items());
        }
        // A group whose surroundings are not all loaded is marked as pinned.
        LoadedAround.beginTicks(level);
        final boolean[] held = new boolean[groupCount];
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            // A group is held when LoadedAround.test fails. Each tick's reach there is the border
            // margin plus its extra reach; a tripwire hook with a margin of 8 reaches 50.
            held[groupIndex] = !LoadedAround.test(level, components.get(groupIndex).items(),
                    ScheduledTick::pos, tickEntry -> SkeinConfig.Live.borderMargin + extraReach(tickEntry.type()));
        }
        final var outcome = OrderedGroups.run(level, pool, components, held, total,
                TickMetrics.Phase.SCHEDULED_TICKS, new OrderedGroups.Work<ScheduledTick<?>>() {
            @Override
            public void enter(int groupIndex) {
                // enter and exit bracket a group on its worker thread, so the thread-local scope
                // never leaks into another group.
                TickContext.local().scheduledScope = scopes[groupIndex];
            }
            @Override
            public void before(int groupIndex, ScheduledTick<?> scheduled) {
                // The group's scope advances once before each of its ticks.
                scopes[groupIndex].advance();
            }
            @Override
            public void exit(int groupIndex) {
                TickContext.local().scheduledScope = null;
            }
            @Override
            @SuppressWarnings({"rawtypes", "unchecked"})
            public void tick(ScheduledTick<?> scheduled) {
                tick.accept(scheduled.pos(), scheduled.type());
            }
            @Override
            public BlockPos origin(ScheduledTick<?> scheduled) {
                return scheduled.pos();
            }
            @Override
            public int reach(ScheduledTick<?> scheduled) {
                // OrderedGroups is given only the border margin, without the tripwire extra.
                return SkeinConfig.Live.borderMargin;
            }
            @Override
            public void failed(ServerLevel where, ScheduledTick<?> scheduled, Throwable cause) {
                Skein.LOGGER.error("Skein: scheduled tick for {} at {} threw in {}",
                        scheduled.type(), scheduled.pos(), where.dimension().identifier(), cause);
            }
        });
        // Ticks not run serially are counted as parallel; with 300 ticks and 20 serial, 280 are
        // recorded.
        TickMetrics.recordPhase(TickMetrics.Phase.SCHEDULED_TICKS, 1, components.size(),
                total - outcome.serial(), outcome.serial(), outcome.applied());
        // The partition is released before any fatal failure is thrown, so it is freed on both
        // paths.
        groups.release();
        if (outcome.fatal() != null) {
            throw new ReportedException(CrashReport.forThrowable(outcome.fatal(),
                    "Exception ticking scheduled tick (Skein scheduled ticks phase)"));
        }
        return true;
    }

    private static int extraReach(Object type) {
        return type == Blocks.TRIPWIRE_HOOK || type == Blocks.TRIPWIRE ? 42 : 0;
    }
}
