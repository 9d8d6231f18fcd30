package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * A small API for other mods' schedulers to ask Skein about the current tick.
 */
public final class SuperChunkBridge {

    private SuperChunkBridge() {
    }

    public static int apiVersion() {
        // A fixed number that callers can compare against.
        return 1;
    }

    /**
     * Whether it is safe to call ticking things off the main thread: the thread-safe random is on
     * and every loaded level uses it.
     */
    public static boolean supportsParallelTicks() {
        if (!SkeinConfig.Live.threadSafeRandom) {
            return false;
        }
        MinecraftServer server = Skein.server();
        if (server == null) {
            // With no server yet, the answer rests on the config flag alone.
            return true;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (!(level.getRandom() instanceof SkeinRandom)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether {@code level} is currently inside a Skein tick on this thread that defers its
     * side effects.
     */
    public static boolean ownsCell(Level level) {
        // Owning the level is not enough. The tick must also be deferring, so side effects have a
        // buffer to land in.
        return level != null
                && SkeinConfig.Live.enabled
                && TickContext.owns(level)
                && TickContext.deferring();
    }

    /**
     * Whether this thread may admit or evict a chunk in {@code level} right now: it owns the cell
     * and holds the level's chunk load lock.
     */
    public static boolean ownsChunkTasks(Level level) {
        // ownsCell is checked first, so the cast and lock check happen only for a level this
        // thread is ticking.
        return ownsCell(level) && ((SkeinLevel) level).skein$chunkLoadLock().isHeldByCurrentThread();
    }

    /** Whether a phase is open: ticking worker threads or a tick's deferral buffer. */
    public static boolean phaseActive() {
        return DimensionTicker.phaseActive() || TickContext.deferring();
    }

    /**
     * Hands {@code command} to the current phase's deferral buffer rather than the scheduler's own
     * queue. Returns false when this thread does not own the level's tick, and the caller should
     * run it itself then.
     */
    public static boolean deferCommand(Level level, Runnable command) {
        if (!ownsCell(level)) {
            return false;
        }
        // The command waits in the tick's buffer. When drained it goes past the barrier if
        // possible, and otherwise runs right there.
        DeferredWork.defer(level, () -> {
            if (!DimensionTicker.deferPastBarrier(command)) {
                command.run();
            }
        });
        return true;
    }
}
