package com.elbenia.skein.core;

import com.elbenia.skein.Skein;

import it.unimi.dsi.fastutil.objects.ObjectOpenCustomHashSet;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * Per-worker, append-only record of the mutations that would otherwise touch shared state, applied
 * later in record order. Also holds scheduled ticks parked per owner.
 */
public final class DeferredBuffer {
    /**
     * RUN and SPAWN both hold a Runnable and apply the same way; SPAWN differs only in being held
     * back by drain.
     */
    private static final byte OP_RUN = 0;
    private static final byte OP_MOVE = 1;
    private static final byte OP_REMOVE = 2;
    /** A spawn, which {@link #drain(Level, DeferredBuffer)} can hold back in another buffer. */
    private static final byte OP_SPAWN = 3;

    /**
     * Parallel arrays indexed by op position; all four grow together and share one capacity.
     */
    private byte[] ops = new byte[64];
    private Object[] targets = new Object[64];
    private Object[] args = new Object[64];
    private long[] keys = new long[64];
    private int size;
    /**
     * Next op for applyKey; drain starts here, so ops already applied are not repeated.
     */
    private int cursor;
    private long key;

    /** Set when an observable op is recorded; cleared by {@link #takeObservable} and on reset. */
    private boolean observable;

    private Object[] tickOwners = new Object[2];
    /**
     * Owners and sets are parallel, matched by index and compared by identity.
     */
    private ObjectOpenCustomHashSet<ScheduledTick<?>>[] parkedTicks = new ObjectOpenCustomHashSet[2];
    private int tickOwnerCount;

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public void run(Runnable mutation) {
        // run marks the buffer observable; runOrdered records the same op without doing so.
        push(OP_RUN, mutation, null);
        observable = true;
    }

    /** Like {@link #run}, but does not mark the buffer observable. */
    public void runOrdered(Runnable mutation) {
        push(OP_RUN, mutation, null);
    }

    public void spawn(Runnable spawnThunk) {
        push(OP_SPAWN, spawnThunk, null);
        observable = true;
    }
    public void move(EntityInLevelCallback entityCallback) {
        push(OP_MOVE, entityCallback, null);
        observable = true;
    }

    /** Remove ops are observable, like {@link #move}. */
    public void remove(EntityInLevelCallback cb, Entity.RemovalReason reason) {
        push(OP_REMOVE, cb, reason);
        observable = true;
    }

    /** The key stamped on every op recorded from now on; see {@link #applyKey}. */
    public void key(long key) {
        this.key = key;
    }

    /** Returns the observable flag and clears it. */
    public boolean takeObservable() {
        boolean was = observable;
        observable = false;
        return was;
    }

    /** Parks a scheduled tick under its owner; ticks equal by position and type are kept once. */
    public void parkTick(Object owner, ScheduledTick<?> tick) {
        for (int i = 0; i < tickOwnerCount; i++) {
            if (tickOwners[i] == owner) {
                parkedTicks[i].add(tick);
                return;
            }
        }
        if (tickOwnerCount == tickOwners.length) {
            // Both arrays double together so owner and set indices stay aligned.
            tickOwners = Arrays.copyOf(tickOwners, tickOwnerCount * 2);
            parkedTicks = Arrays.copyOf(parkedTicks, tickOwnerCount * 2);
        }
        // Sets are kept across resets and reused.
        ObjectOpenCustomHashSet<ScheduledTick<?>> set = parkedTicks[tickOwnerCount];
        if (set == null) {
            set = new ObjectOpenCustomHashSet<>(ScheduledTick.UNIQUE_TICK_HASH);
            parkedTicks[tickOwnerCount] = set;
        }
        tickOwners[tickOwnerCount++] = owner;
        set.add(tick);
    }

    public boolean hasParkedTick(Object owner, BlockPos pos, Object type) {
        for (int i = 0; i < tickOwnerCount; i++) {
            if (tickOwners[i] == owner) {
                // The probe matches under the same position-and-type equality the set was built
                // with.
                return parkedTicks[i].contains(ScheduledTick.probe(type, pos));
            }
        }
        return false;
    }

    private void push(byte op, Object target, Object arg) {
        if (size == ops.length) grow();
        ops[size] = op;
        targets[size] = target;
        args[size] = arg;
        keys[size] = key;
        size++;
    }

    private void grow() {
        int cap = ops.length * 2;
        ops = Arrays.copyOf(ops, cap);
        targets = Arrays.copyOf(targets, cap);
        args = Arrays.copyOf(args, cap);
        keys = Arrays.copyOf(keys, cap);
    }

    /**
     * Appends this buffer's ops not yet applied, in order, and its parked ticks onto {@code other}, carries
     * the observable flag over, and empties this buffer.
     */
    public void transferTo(DeferredBuffer other) {
        // Ops are pushed under other's current key, not the key they were recorded with.
        for (int i = cursor; i < size; i++) other.push(ops[i], targets[i], args[i]);
        other.observable |= observable;
        for (int i = 0; i < tickOwnerCount; i++)
            for (ScheduledTick<?> t : parkedTicks[i]) other.parkTick(tickOwners[i], t);
        clear();
    }

    /** Empties the buffer without applying anything and drops the parked ticks. */
    public void clear() {
        // Drop the references so a reused buffer does not keep old entities alive.
        Arrays.fill(targets, 0, size, null);
        Arrays.fill(args, 0, size, null);
        size = 0;
        reset();
    }

    /** Resets the cursor, key, observable flag and parked ticks. */
    private void reset() {
        cursor = 0;
        key = 0;
        observable = false;
        for (int i = 0; i < tickOwnerCount; i++) {
            tickOwners[i] = null;
            parkedTicks[i].clear();
        }
        tickOwnerCount = 0;
    }

    /**
     * Applies the ops at the cursor that carry {@code key}, in record order, stopping at the first op with
     * another key. Failures are logged against {@code level}. Returns the number applied.
     */
    public int applyKey(Level level, long key) {
        int done = 0;
        // Stops at the first other key, so ops recorded later under this key are not reached until
        // earlier ones are applied.
        while (cursor < size && keys[cursor] == key) {
            int i = cursor++;
            try {
                apply(ops[i], targets[i], args[i]);
                done++;
            } catch (Throwable t) {
                Skein.LOGGER.error("Skein: deferred world mutation failed in {}", level.dimension().identifier(), t);
            }
            // References are dropped even when apply threw, and the cursor has already moved past
            // the op.
            targets[i] = null;
            args[i] = null;
        }
        return done;
    }

    /** Applies every remaining op in record order and empties the buffer. Returns the number applied. */
    public int drain(Level level) {
        return drain(level, null);
    }

    /** Like {@link #drain(Level)}, but spawns are moved into {@code held}, in order, instead of applied. */
    public int drain(Level level, DeferredBuffer held) {
        int done = 0;
        for (int i = cursor; i < size; i++) {
            if (held != null && ops[i] == OP_SPAWN) {
                // Held spawns keep their order but do not count toward the returned number.
                held.push(OP_SPAWN, targets[i], null);
                continue;
            }
            try {
                apply(ops[i], targets[i], args[i]);
                done++;
            } catch (Throwable t) {
                // Without this, one op can abort the apply loop and silently strand every later entry.
                Skein.LOGGER.error("Skein: deferred world mutation failed in {}", level.dimension().identifier(), t);
            }
        }
        // After a drain the buffer is empty and its parked ticks are dropped.
        Arrays.fill(targets, 0, size, null);
        Arrays.fill(args, 0, size, null);
        size = 0;
        reset();
        return done;
    }

    private static void apply(byte op, Object target, Object arg) {
        switch (op) {
            case OP_MOVE -> {
                // A callback detached since the move was recorded gets no notification.
                if (target instanceof SkeinDetachable d && d.skein$detached()) return;
                ((EntityInLevelCallback) target).onMove();
            }
            // The argument recorded with a remove is its removal reason.
            case OP_REMOVE -> ((EntityInLevelCallback) target).onRemove((Entity.RemovalReason) arg);
            default -> ((Runnable) target).run();
        }
    }
}
