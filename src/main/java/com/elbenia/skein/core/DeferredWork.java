package com.elbenia.skein.core;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * Holds off work issued while a worker is ticking in parallel. When this thread is not deferring,
 * {@link #defer} and {@link #deferOrdered} run the action inline and the other methods return
 * false so the caller does the work itself.
 */
public final class DeferredWork {
    private DeferredWork() {}

    /** Parks a write from this worker's tick, or runs it now. Returns whether it was parked. */
    public static boolean defer(Level level, Runnable action) {
        // Without a deferring buffer the action runs at once on the calling thread, so the caller
        // must not run it again.
        var buffer = target();
        if (buffer == null) {
            action.run();
            return false;
        }
        buffer.run(action);
        return true;
    }

    /** Like {@link #defer}, but the action goes to the buffer's ordered queue. */
    public static boolean deferOrdered(Level level, Runnable action) {
        var buffer = target();
        if (buffer == null) {
            action.run();
            return false;
        }
        buffer.runOrdered(action);
        return true;
    }

    /** Parks a scheduled tick together with the ordered action that schedules it. */
    public static boolean deferSchedule(Object container, ScheduledTick<?> tick, Runnable schedule) {
        var buffer = target();
        // Unlike defer, nothing runs inline here: on false the caller schedules the tick itself.
        if (buffer == null) return false;
        // The tick is parked before its scheduling action is queued, so the buffer holds the tick
        // by the time the ordered queue gets to it.
        buffer.parkTick(container, tick);
        buffer.runOrdered(schedule);
        return true;
    }

    /** Parks work without running it inline. Returns whether it was parked. */
    public static boolean park(Runnable action) {
        var buffer = target();
        if (buffer == null) return false;
        buffer.run(action);
        return true;
    }

    /** Like {@link #park}, but the action goes to the buffer's ordered queue. */
    public static boolean parkOrdered(Runnable action) {
        var buffer = target();
        if (buffer == null) return false;
        buffer.runOrdered(action);
        return true;
    }

    /**
     * Parks work about {@code target}'s level. Work aimed at a level other than the one this thread
     * is ticking waits until past the dimension barrier; the rest is parked as usual.
     */
    public static boolean parkFor(Level target, Runnable action) {
        var current = TickContext.current();
        // Outside the parallel phase deferPastBarrier returns false, so cross-level work falls
        // through to an ordinary park. Levels are compared by identity.
        if (current != null && current != target && DimensionTicker.deferPastBarrier(action)) return true;
        return park(action);
    }

    /** Parks a spawn, waiting past the dimension barrier when it belongs to another level. */
    public static boolean parkSpawn(Level target, Runnable add) {
        var current = TickContext.current();
        if (current != null && current != target && DimensionTicker.deferPastBarrier(add)) return true;
        // Without a deferring buffer, fall back to this thread's held spawns, if any.
        var buffer = target();
        if (buffer == null) {
            // Held spawns are taken only when the thread is not deferring.
            buffer = TickContext.local().heldSpawns;
            if (buffer == null) return false;
        }
        buffer.spawn(add);
        return true;
    }

    /** Parks an entity's move callback. */
    public static boolean deferMove(EntityInLevelCallback callback) {
        var buffer = target();
        if (buffer == null) return false;
        buffer.move(callback);
        return true;
    }

    /**
     * Parks an entity's removal together with its reason. Returns false when not deferring,
     * leaving the caller to remove it.
     */
    public static boolean deferRemove(EntityInLevelCallback callback, Entity.RemovalReason reason) {
        var buffer = target();
        if (buffer == null) return false;
        buffer.remove(callback, reason);
        return true;
    }

    /** This worker's buffer while it is deferring, otherwise {@code null}. */
    private static DeferredBuffer target() {
        // The buffer is consulted only while deferring, so a buffer left set outside a deferring
        // tick is ignored.
        return TickContext.deferring() ? TickContext.buffer() : null;
    }
}
