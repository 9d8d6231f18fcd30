package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Ticks the server's dimensions in parallel on Skein's pool. When it declines, the caller ticks the
 * levels as it otherwise would.
 */
public final class DimensionTicker {
    private DimensionTicker() {}

    public static final ServerLevel[] NO_LEVELS = new ServerLevel[0];

    /** Upper bound of the line under which the other levels tick in turn rather than on workers. */
    static final double INLINE_BELOW_MILLIS = 0.15;
    /** The higher line used once in turn, so that the choice does not flip back and forth. */
    static final double THREAD_ABOVE_MILLIS = 0.3;
    private static boolean inTurn;
    /** Forces the levels to tick in turn on the calling thread. */
    public static volatile boolean forceInTurn;

    /**
     * The average is negated so the larger time sorts first. For example, averages of 5, 1 and 2
     * ms order as 5, 2, 1.
     */
    private static final Comparator<ServerLevel> HEAVIEST_FIRST =
            Comparator.comparingDouble(level -> -TickMetrics.averageMillis(level.dimension()));

    /** Whether the pool's workers are ticking levels right now. */
    private static volatile boolean phaseActive;

    /** Whether the parallel pass over the levels is running. */
    public static boolean phaseActive() {
        return phaseActive;
    }

    /**
     * Hold {@code action} until the parallel pass is finished and the workers are parked.
     *
     * @return whether it was held; false outside a parallel pass, where the caller should run it itself
     */
    public static boolean deferPastBarrier(Runnable action) {
        // Once phaseActive is false, nothing more is queued. The caller runs the action itself.
        if (!phaseActive) {
            return false;
        }
        pastBarrier.add(action);
        return true;
    }

    /** Drained after the workers are parked, before the serial levels tick. */
    private static final ConcurrentLinkedQueue<Runnable> pastBarrier = new ConcurrentLinkedQueue<>();

    /**
     * Whether, during a parallel pass, work between {@code from} and {@code to} reaches outside the level
     * this thread is ticking. Outside a parallel pass this is never true.
     */
    public static boolean crossesTickingLevel(Level from, Level to) {
        if (!phaseActive) {
            return false;
        }
        Level current = TickContext.current();
        // This is true if either end is outside the current level. A thread with no current level
        // never counts as crossing.
        return current != null && (from != current || to != current);
    }

    public static boolean inTurn() {
        return inTurn;
    }

    // Levels that threw while ticking in parallel; they tick serially for the rest of the session.
    private static final Set<ResourceKey<Level>> quarantined = ConcurrentHashMap.newKeySet();

    public static Set<ResourceKey<Level>> quarantined() {
        return quarantined;
    }

    /** Whether {@code level} threw in parallel this session and now ticks after the parallel pass. */
    public static boolean isQuarantined(Level level) {
        return !quarantined.isEmpty() && quarantined.contains(level.dimension());
    }

    /**
     * Forget the levels quarantined or found reaching across this session (not the same as clearing
     * what was demoted).
     */
    public static void clearQuarantine() {
        // Demotions are not touched here; they have their own clear.
        quarantined.clear();
        reachesAcross.clear();
    }

    // Levels this session has found to reach outside themselves while ticking, so left serial for the
    // rest of the session.
    private static final Set<ResourceKey<Level>> reachesAcross = ConcurrentHashMap.newKeySet();

    /**
     * {@code from} reached into {@code into} while both were ticking in parallel, and the request was
     * refused. The first time, {@code from} is moved to tick after the parallel levels and the admin is
     * told.
     */
    public static void reachedAcross(Level from, Level into) {
        // Set.add is true only once per level, so the warning is logged once per session.
        if (reachesAcross.add(from.dimension())) {
            Skein.LOGGER.warn("Skein: {} reached into {} while both were ticking in parallel (a command"
                                    + " such as 'execute in', or a mod that works on another dimension from"
                                    + " this one's tick). {} now ticks after the other dimensions instead of"
                                    + " beside them; the one request that did this was refused. /skein"
                                    + " unquarantine puts it back.",
                    from.dimension().identifier(),
                    into.dimension().identifier(),
                    from.dimension().identifier());
        }
    }

    public static Set<ResourceKey<Level>> reachesAcross() {
        return reachesAcross;
    }

    /**
     * @return whether the levels were ticked here; on false the caller ticks them itself.
     */
    public static boolean tickLevels(MinecraftServer server, ServerLevel[] levels, BooleanSupplier haveTime,
                                     BiConsumer<ServerLevel, Long> recordTime) {
        // These run before any early return, so they happen whether Skein ticks the levels or the
        // caller does.
        AlternateCurrentCompat.prepare(server, levels);
        ItemMerging.refresh();

        SkeinPool pool = Skein.pool();
        if (pool == null || !SkeinConfig.Live.enabled || !SkeinConfig.Live.dimensions || levels.length < 2) {
            return false;
        }

        // A profiler expects samples from one thread, so while one is active the levels are left to the
        // caller.
        if (!(Profiler.get() instanceof InactiveProfiler)) {
            return false;
        }

        // Quarantined, cross-reaching and blacklisted levels tick serially after the parallel pass.
        List<ServerLevel> parallel = new ArrayList<>(levels.length);
        List<ServerLevel> serial = new ArrayList<>(2);
        for (ServerLevel level : levels) {
            if (isExcluded(level)) {
                serial.add(level);
            } else {
                parallel.add(level);
            }
        }
        // With fewer than two parallel levels there is nothing to spread out. The caller then
        // ticks every level, the serial ones included.
        if (parallel.size() < 2) {
            return false;
        }
        parallel.sort(HEAVIEST_FIRST);

        // The time of every level but the heaviest is what the workers could take off this thread. When
        // it is below a line tied to the pool's wake-up cost, the levels tick in turn instead; the line
        // is higher once in turn, so the choice does not flip every tick.
        double others = 0.0;
        // The loop starts at 1 because the heaviest level sets the pass's length anyway. For
        // example, with a wake of 0.05 ms the line is 0.1 ms out of turn and 0.2 ms in turn. An
        // others of 0.15 ms then keeps whichever mode is current.
        for (int i = 1; i < parallel.size(); i++) {
            others += TickMetrics.averageMillis(parallel.get(i).dimension());
        }
        double wake = pool.wakeNanos() / 1e6;
        double line = inTurn ? Math.min(THREAD_ABOVE_MILLIS, 4.0 * wake) : Math.min(INLINE_BELOW_MILLIS, 2.0 * wake);
        // && binds tighter than ||, so forceInTurn wins regardless of adaptive. The result is kept
        // in inTurn and used for the next tick's line.
        inTurn = forceInTurn || SkeinConfig.Live.adaptive && others < line;

        if (inTurn) {
            // In turn, every level ticks, including quarantined, cross-reaching and blacklisted
            // ones, in the order of levels.
            tickInTurn(levels, haveTime, recordTime);
            return true;
        }

        long wallStart = Util.getNanos();
        for (ServerLevel level : levels) {
            // All pre events fire on this thread before any worker starts, and all post events
            // fire after every level has ticked.
            EventHooks.fireLevelTickPre(level, haveTime);
        }

        AtomicReference<Throwable> fatal = new AtomicReference<>();
        // phaseActive is true only around invokeAll. The finally clears it even if invokeAll
        // throws, so no action is queued after the pass.
        phaseActive = true;
        try {
            pool.invokeAll(parallel.size(),
                    index -> tickOne(parallel.get(index), haveTime, recordTime, fatal),
                    true);
        } finally {
            phaseActive = false;
        }

        // Run the cross-level work held back during the pass, now that no worker is ticking.
        for (Runnable action = pastBarrier.poll(); action != null; action = pastBarrier.poll()) {
            try {
                action.run();
            } catch (Throwable t) {
                Skein.LOGGER.error("Skein: deferred cross-level write failed", t);
            }
        }

        // Serial levels tick after the deferred work, sharing fatal, so a RETHROW failure here is
        // raised below too.
        for (ServerLevel level : serial) {
            tickOne(level, haveTime, recordTime, fatal);
        }

        for (ServerLevel level : levels) {
            EventHooks.fireLevelTickPost(level, haveTime);
        }

        // The wall time covers the events, the pass, the deferred work and the serial levels.
        long wall = Util.getNanos() - wallStart;
        TickMetrics.recordWall(wall);

        // The crash is raised only after every level has ticked and its post event has fired. Only
        // the first failure is reported.
        Throwable throwable = fatal.get();
        if (throwable != null) {
            CrashReport report = CrashReport.forThrowable(throwable, "Exception ticking world (Skein parallel phase)");
            throw new ReportedException(report);
        }
        return true;
    }

    private static boolean isExcluded(ServerLevel level) {
        ResourceKey<Level> key = level.dimension();
        // The blacklist holds dimension ids as strings, so it is matched against the identifier's
        // string form.
        return quarantined.contains(key)
                || reachesAcross.contains(key)
                || SkeinConfig.Live.dimensionBlacklist.contains(key.identifier().toString());
    }

    /** In turn: each level ticks on the calling thread, one after another. */
    private static void tickInTurn(ServerLevel[] levels, BooleanSupplier haveTime,
                                   BiConsumer<ServerLevel, Long> recordTime) {
        for (ServerLevel level : levels) {
            EventHooks.fireLevelTickPre(level, haveTime);
            long start = Util.getNanos();

            TickContext.State previous = TickContext.enter(level, false, null);
            try {
                level.tick(haveTime);
            } catch (Throwable t) {
                // In turn, a throw is not quarantined: it crashes with the level's details, and
                // the levels after it do not tick this round. Its time is still recorded by the
                // finally.
                CrashReport report = CrashReport.forThrowable(t, "Exception ticking world");
                level.fillReportDetails(report);
                throw new ReportedException(report);
            } finally {
                TickContext.exit(previous);
                long elapsed = Util.getNanos() - start;
                recordTime.accept(level, elapsed);
                TickMetrics.recordLevel(level.dimension(), elapsed);
            }

            EventHooks.fireLevelTickPost(level, haveTime);
        }
    }

    private static void tickOne(ServerLevel level, BooleanSupplier haveTime,
                                BiConsumer<ServerLevel, Long> recordTime,
                                AtomicReference<Throwable> fatal) {
        long start = Util.getNanos();

        TickContext.State previous = TickContext.enter(level, false, null);

        // Bind the level and its chunk source to this thread for the tick.
        Thread owner = Thread.currentThread();
        SkeinChunkSource chunkSource = (SkeinChunkSource) level.getChunkSource();
        // Each rebind returns the previously bound thread. The finally restores them in reverse
        // order.
        Thread levelThread = ((SkeinLevel) level).skein$rebindThread(owner);
        Thread chunkThread = chunkSource.skein$rebindThread(owner);
        try {
            level.tick(haveTime);
        } catch (Throwable t) {
            // A Skein refusal is swallowed rather than counted as a failure.
            if (SkeinRefusal.in(t)) {
                TickContext.resetBrackets();
                SkeinRefusal.swallowed(level.dimension(), t);
                // Returning from the catch still runs the finally, so the bindings, context and
                // timing are restored.
                return;
            }

            TickMetrics.recordFailure();

            if (SkeinConfig.Live.crashPolicy == SkeinConfig.CrashPolicy.RETHROW) {
                // compareAndSet keeps the first throw of the pass; throws from other levels are
                // dropped.
                fatal.compareAndSet(null, t);
                return;
            }

            // Quarantine takes effect through isExcluded on the next tick, when the level moves to
            // the serial list.
            quarantined.add(level.dimension());
            Skein.LOGGER.error("Skein: {} threw while ticking in parallel and has been dropped back to serial ticking for the rest of this session. Set general.crashPolicy=RETHROW for a crash report instead.", level.dimension().identifier(), t);
        } finally {
            // Give the level and its chunk source back to the threads they were bound to before.
            chunkSource.skein$rebindThread(chunkThread);
            ((SkeinLevel) level).skein$rebindThread(levelThread);
            TickContext.exit(previous);
            long elapsed = Util.getNanos() - start;
            recordTime.accept(level, elapsed);
            TickMetrics.recordLevel(level.dimension(), elapsed);
        }
    }
}
