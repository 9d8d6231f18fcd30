package com.elbenia.skein.core;

import com.elbenia.skein.Skein;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.BlockSnapshot;

/**
 * What the current thread knows about being inside a tick.
 *
 * <p>Held in a {@link Local}. {@link #enter} saves what it overwrites and {@link #exit} puts it
 * back, so nested ticks are attributed to the innermost level. Skein workers keep their local as
 * a field, and the server thread gets one bound at startup. Any other thread gets a stand-in from
 * a {@link ThreadLocal}.
 */
public final class TickContext {

    /**
     * A Skein worker thread, carrying its tick context with it. The park flag is how the pool tells
     * a worker that has gone to sleep from one that is about to.
     */
    public static final class Worker extends Thread {

        /** Handle for compare-and-set on {@link #parked}. */
        private static final VarHandle PARKED;

        static {
            try {
                // Resolved once per class load, and a failure here makes Worker unusable.
                PARKED = MethodHandles.lookup().findVarHandle(Worker.class, "parked", boolean.class);
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        final Local local = new Local();

        /**
         * Set by the worker itself just before it parks. A waker must clear it through takeParked,
         * so each park is claimed by at most one waker.
         */
        public volatile boolean parked;

        /** How many spins before parking. Adjusted by the worker that owns it. */
        int spinBudget = 256;

        public Worker(Runnable target, String name) {
            super(target, name);
            setDaemon(true);
        }

        /** Clears the flag if it was set, and reports whether this call cleared it. */
        boolean takeParked() {
            // Only one of several concurrent callers can see true for a single park.
            return PARKED.compareAndSet(this, true, false);
        }
    }

    /** Everything a tick in progress knows about itself. */
    public static final class Local {
        public Level level;
        public boolean deferring;

        /** Whether the current tick runs clustered; only set while deferring. */
        public boolean clustered;
        public volatile Object ticking;
        public Object pistonBatch;
        public long worldWrites;
        public DeferredBuffer buffer;
        public DeferredBuffer heldSpawns;
        public RandomSource random;
        /**
         * Seeded differently for each Local.
         */
        public int randValue = RandomSource.create().nextInt();
        public boolean wireShouldSignal = true;
        public ScheduledTickScope scheduledScope;
        public OrderedGroups.Work<?> ordered;
        public final ChunkSlots chunkSlots = new ChunkSlots();

        /** Chunk-map lock traffic, collected locally. */
        public long chunkHits;
        public long chunkMisses;
        public long chunkLockNanos;
        public List<Object> trackedPackets;
        public final ArrayList<Object> trackedBuffer = new ArrayList<>();
        public boolean capturing;
        public boolean restoring;
        public final ArrayList<BlockSnapshot> captured = new ArrayList<>();
        public List<ItemEntity> drops;
        /** The entity whose collision query runs on this thread, if marked. */
        public Entity collisionSource;

        /** Clears state that must not leak from one tick into the next. */
        void resetBrackets() {
            this.capturing = false;
            this.restoring = false;
            this.captured.clear();
            this.drops = null;
            this.wireShouldSignal = true;
            this.trackedPackets = null;
        }
    }

    private static volatile Thread serverThread;
    /**
     * Replaced, not cleared, on bind and unbind, so a new server thread never inherits the old
     * thread's tick state.
     */
    private static Local MAIN = new Local();
    /**
     * Threads that are neither workers nor the server thread get their own per-thread Local from
     * local().
     */
    private static final ThreadLocal<Local> STRAY = ThreadLocal.withInitial(Local::new);

    private TickContext() {
    }

    /** Binds the server thread to a fresh context. */
    public static void bindServerThread(Thread thread) {
        MAIN = new Local();
        serverThread = thread;
    }

    /** Releases the server thread and discards its context. */
    public static void unbindServerThread() {
        MAIN = new Local();
        serverThread = null;
    }

    /** Shutdown and lifecycle boundaries discard bracket state that raw ticks may have abandoned. */
    public static void resetBrackets() {
        local().resetBrackets();
    }

    /**
     * The barrier will not open. Read everyone's context twice, a quarter of a second apart, and
     * report any thread that is ticking the same thing both times.
     */
    static void reportStuck(Worker[] workers) {
        Local[] locals = new Local[workers.length + 1];
        for (int i = 0; i < workers.length; i++) {
            locals[i] = workers[i].local;
        }
        // When the server thread is the one waiting, its stack is dumped separately, and its
        // context is not checked here.
        locals[workers.length] = Thread.currentThread() != serverThread ? MAIN : null;

        Object[] seen = new Object[locals.length];
        for (int i = 0; i < locals.length; i++) {
            // ticking is volatile, so this sees what the other threads last stored.
            seen[i] = locals[i] == null ? null : locals[i].ticking;
        }

        // The gap between the two reads. A thread whose ticking object is the same after 250 ms
        // counts as stuck.
        LockSupport.parkNanos(250_000_000L);

        for (int i = 0; i < locals.length; i++) {
            Local local = locals[i];
            Level level = local == null ? null : local.level;
            // The identity check means a thread that finished and happened to start the same
            // object again is still reported.
            if (seen[i] == null || local.ticking != seen[i] || level == null) {
                // Not ticking, or moved on since the first read.
                continue;
            }
            Skein.LOGGER.error("Skein: {} has been ticking {} for the whole stall",
                    i < workers.length ? workers[i].getName() : "the server thread", Demotions.describe(seen[i]));
            Demotions.hung(seen[i], level);
        }
    }

    /** Whatever tick context the calling thread carries, or a stray one if it carries none. */
    public static Local local() {
        Thread thread = Thread.currentThread();
        if (thread instanceof Worker worker) {
            return worker.local;
        }
        // Lookup order matters: a worker's own Local comes first, then the server's, and any other
        // thread gets its own stray one.
        return thread == serverThread ? MAIN : STRAY.get();
    }

    /**
     * Everything {@link #enter} overwrote, so it can be put back.
     */
    public record State(Level level, boolean deferring, boolean clustered, DeferredBuffer buffer) {
    }

    public static State enter(Level level, boolean deferring, DeferredBuffer buffer) {
        return enter(level, deferring, buffer, false);
    }

    public static State enter(Level level, boolean deferring, DeferredBuffer buffer, boolean clustered) {
        Local local = local();
        State old = new State(local.level, local.deferring, local.clustered, local.buffer);
        local.level = level;
        // A null buffer turns deferral off, so deferring() being true always comes with a buffer.
        local.deferring = deferring && buffer != null;
        // Clustering needs deferral. Example: a clustered enter with a null buffer gives deferring
        // and clustered both false.
        local.clustered = clustered && local.deferring;
        local.buffer = buffer;
        return old;
    }

    public static void exit(State state) {
        Local local = local();
        local.level = state.level();
        local.deferring = state.deferring();
        local.clustered = state.clustered();
        local.buffer = state.buffer();
        // Leaving the outermost tick: clear per-tick bracket state. See resetBrackets.
        if (state.level() == null) {
            local.resetBrackets();
        }
    }

    /** Whether the calling thread's current tick runs clustered. */
    public static boolean clustered() {
        Thread thread = Thread.currentThread();
        if (thread instanceof Worker worker) {
            return worker.local.clustered;
        }
        // Unlike local(), these quick accessors never look at a stray Local. On any other thread
        // they report false or null even after enter().
        return thread == serverThread && MAIN.clustered;
    }

    /** Whether the calling thread is in {@code level}'s tick. */
    public static boolean owns(Level level) {
        Thread thread = Thread.currentThread();
        if (thread instanceof Worker worker) {
            return worker.local.level == level;
        }
        return thread == serverThread && MAIN.level == level;
    }

    public static boolean deferring() {
        Thread thread = Thread.currentThread();
        if (thread instanceof Worker worker) {
            return worker.local.deferring;
        }
        return thread == serverThread && MAIN.deferring;
    }

    public static Level current() {
        Thread thread = Thread.currentThread();
        if (thread instanceof Worker worker) {
            return worker.local.level;
        }
        return thread == serverThread ? MAIN.level : null;
    }

    public static ScheduledTickScope scheduledScope() {
        Thread thread = Thread.currentThread();
        if (thread instanceof Worker worker) {
            return worker.local.scheduledScope;
        }
        return thread == serverThread ? MAIN.scheduledScope : null;
    }

    public static DeferredBuffer buffer() {
        Thread thread = Thread.currentThread();
        if (thread instanceof Worker worker) {
            return worker.local.buffer;
        }
        return thread == serverThread ? MAIN.buffer : null;
    }

    /** This thread's own RandomSource, created on first use. */
    public static RandomSource random() {
        Local local = local();
        RandomSource random = local.random;
        // Made lazily, one per Local, so threads never share a RandomSource.
        if (random == null) {
            random = RandomSource.create();
            local.random = random;
        }
        return random;
    }
}
