package com.elbenia.skein.core;

import com.elbenia.skein.Skein;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.IntConsumer;

/**
 * The Skein worker pool: a fixed set of tick threads plus the caller, all pulling from one queue.
 */
public final class SkeinPool {

    /** One task in the queue serves every runner of the batch and hands out the work itself. */
    private static final class Batch implements Runnable {

        /**
         * Starts at the runner count: the caller's own run and each queued copy call finished()
         * exactly once, whether they ran or were pulled back off the queue.
         */
        final AtomicInteger outstanding;
        /**
         * Shared claim counter. Every runner takes indices from here, so a runner may get many
         * indices or none. Overshooting past count is harmless.
         */
        final AtomicInteger next = new AtomicInteger();
        /**
         * How many workers have been woken for this batch. It never settles above runners - 1.
         */
        final AtomicInteger wakes = new AtomicInteger();
        final Thread waiter;
        final int count;
        final int runners;
        final IntConsumer action;
        /**
         * Written under the batch's lock. It is read by rethrowFailure only after outstanding has
         * reached zero.
         */
        private Throwable failure;
        private volatile boolean recruited;

        Batch(int count, int runners, IntConsumer action, Thread waiter) {
            this.outstanding = new AtomicInteger(runners);
            this.count = count;
            this.runners = runners;
            this.action = action;
            this.waiter = waiter;
        }

        @Override
        public void run() {
            try {
                int index;
                // Each index is claimed by exactly one runner. A throw only skips that index, and
                // this runner carries on claiming.
                while ((index = next.getAndIncrement()) < count) {
                    try {
                        action.accept(index);
                    } catch (Throwable t) {
                        failed(t);
                    }
                }
            } finally {
                // In finally so that an error escaping the loop still counts this runner down.
                // Otherwise the caller would wait at the barrier forever.
                finished();
            }
        }

        /** Keeps the first failure so the caller can rethrow it once the batch is done. */
        private synchronized void failed(Throwable t) {
            if (failure == null) {
                failure = t;
            }
        }

        /** Rethrows the first failure, if any, on the calling thread. */
        void rethrowFailure() {
            if (failure instanceof RuntimeException re) {
                throw re;
            }
            if (failure instanceof Error err) {
                throw err;
            }
            if (failure != null) {
                throw new RuntimeException(failure);
            }
        }

        void finished() {
            // The caller's own run never unparks itself. The last of the other runners cuts short
            // the caller's timed park.
            if (outstanding.decrementAndGet() == 0 && waiter != Thread.currentThread()) {
                LockSupport.unpark(waiter);
            }
        }
    }

    private static final int SPINS = 256;
    private static final int MIN_SPINS = 8;
    private static final int MAX_SPINS = 1024;

    /** A single wake that takes longer than this stops further waking for the batch. */
    private static final long SLOW_WAKE_NANOS = 100_000L;

    /** How long the caller waits at a barrier before it dumps the pool and complains. */
    private static final long STALL_NANOS = 10_000_000_000L;

    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final TickContext.Worker[] workers;
    private final int maxRunners;
    private volatile boolean running = true;

    /** An exponential moving average of what a wake costs, or zero if none has been measured. */
    private volatile long wakeNanos;

    public SkeinPool(int threads) {
        this.workers = new TickContext.Worker[threads];
        // The caller pulls work like anyone else, so a pool of N threads has N+1 runners, capped
        // at the number of cores.
        this.maxRunners = Math.max(2, Math.min(threads + 1, Runtime.getRuntime().availableProcessors()));
        for (int i = 0; i < threads; i++) {
            TickContext.Worker worker = new TickContext.Worker(this::workerLoop, "Skein Server Worker #" + i);
            this.workers[i] = worker;
            worker.start();
        }
    }

    public int size() {
        return workers.length;
    }

    public int runners() {
        return maxRunners;
    }

    /** A copy of the pool's threads. */
    public Thread[] threads() {
        return workers.clone();
    }

    private void workerLoop() {
        while (running) {
            Runnable task = queue.poll();
            if (task == null) {
                awaitWork();
                continue;
            }
            if (task instanceof Batch batch) {
                // The first worker to take a batch wakes parked workers for what remains of it.
                recruit(batch);
            }
            try {
                task.run();
            } catch (Throwable t) {
                // Keep the worker alive; the batch's own accounting reports the failure.
                Skein.LOGGER.error("Skein worker caught an unhandled throwable", t);
            }
        }
    }

    /**
     * Spins, then parks, sizing the spin budget to how often work arrives.
     *
     * <p>While work arrives inside the budget it doubles, up to a cap, and once it stops it halves,
     * down to a floor. The caller's wake CASes the flag, so a batch costs one atomic op while
     * spinning and an unpark while parked.
     */
    private void awaitWork() {
        TickContext.Worker self = (TickContext.Worker) Thread.currentThread();
        int budget = self.spinBudget;
        for (int i = 0; i < budget; i++) {
            if (!queue.isEmpty() || !running) {
                // Work came within the budget. Example: 256 becomes 512, then 1024, and stays
                // there.
                self.spinBudget = Math.min(MAX_SPINS, budget << 1);
                return;
            }
            Thread.onSpinWait();
        }
        // Nothing came. Example: 256 becomes 128, then 64, and never drops below 8.
        self.spinBudget = Math.max(MIN_SPINS, budget >> 1);
        self.parked = true;
        try {
            // The queue is checked again after the flag is up, so a batch queued meanwhile is not
            // missed.
            if (queue.isEmpty() && running) {
                // Timed, so a wake that lands between the check and the park delays the worker by
                // at most 50 ms.
                LockSupport.parkNanos(this, TimeUnit.MILLISECONDS.toNanos(50L));
            }
        } finally {
            self.parked = false;
        }
    }

    /**
     * Runs the tasks and returns once every one has finished. The caller works the batch too.
     */
    public void invokeAll(List<Runnable> tasks) {
        invokeAll(tasks.size(), index -> tasks.get(index).run());
    }

    /**
     * Runs {@code action} for every index in {@code [0, count)} and returns once they are all done.
     *
     * <p>The caller works the batch itself alongside the workers.
     */
    public void invokeAll(int count, IntConsumer action) {
        invokeAll(count, action, false);
    }

    /**
     * {@link #invokeAll(int, IntConsumer)}, optionally with the caller handed the first index
     * before any worker is queued.
     */
    public void invokeAll(int count, IntConsumer action, boolean callerFirst) {
        if (count < 0) {
            throw new IllegalArgumentException("Negative task count");
        }
        if (count == 0) {
            return;
        }
        // A single index runs inline with no batch, so a throw reaches the caller as it is.
        if (count == 1) {
            action.accept(0);
            return;
        }

        int runners = Math.min(count, maxRunners);
        Batch batch = new Batch(count, runners, action, Thread.currentThread());
        if (callerFirst) {
            // Taken before a single task is queued, so no worker can be holding this index.
            batch.next.set(1);
        }
        // Only runners - 1 copies are queued because the caller is the remaining runner.
        for (int i = 1; i < runners; i++) {
            queue.add(batch);
        }

        // Track a moving average of what waking costs, with outliers clamped.
        long waking = wakeUntilSlow(batch);
        if (waking >= 0) {
            long average = wakeNanos;
            // The first sample seeds the average, and it is at least 1 so that zero keeps meaning
            // unmeasured. Example: an average of 8000 and a wake of 40000 clamp to 32000, giving
            // 8000 + 24000/8 = 11000.
            wakeNanos = average == 0 ? Math.max(1L, waking) : average + ((Math.min(waking, average * 4L) - average) >> 3);
        }

        if (callerFirst) {
            try {
                action.accept(0);
            } catch (Throwable t) {
                // Recorded rather than thrown so the barrier is still passed, and the failure is
                // rethrown at the end.
                batch.failed(t);
            }
        }

        // The caller claims indices like a worker. It returns once none are left, though others
        // may still be running theirs.
        batch.run();

        // Queue entries no worker picked up are runners that will never run; count them finished.
        while (queue.remove(batch)) {
            batch.finished();
        }

        int spins = 0;
        long opened = System.nanoTime();
        boolean reported = false;
        while (batch.outstanding.get() > 0) {
            // Spins first, then parks for 50 µs at a time. The stall report is printed once per
            // batch.
            if (++spins < SPINS) {
                Thread.onSpinWait();
            } else {
                // Park briefly instead of spinning so the workers still running get the CPU.
                LockSupport.parkNanos(this, 50_000L);
                if (!reported && System.nanoTime() - opened > STALL_NANOS) {
                    reported = true;
                    reportStall(batch.outstanding.get());
                }
            }
        }

        batch.rethrowFailure();
    }

    /**
     * The barrier has been open for a suspiciously long time. Say so, with the stacks of every
     * worker and of the waiting caller.
     */
    private void reportStall(int outstanding) {
        Skein.LOGGER.error("Skein: a parallel phase has been open for over {}s with {} runner(s) "
                + "still active. The server is not going to recover on its own; the stacks below "
                + "are every Skein worker at the moment it stalled.", STALL_NANOS / 1_000_000_000L, outstanding);
        TickContext.reportStuck(workers);
        for (TickContext.Worker worker : workers) {
            StackTraceElement[] stack = worker.getStackTrace();
            if (stack.length == 0) {
                continue;
            }
            StringBuilder builder = new StringBuilder(worker.getName()).append(" (")
                    .append(worker.getState()).append(')');
            for (StackTraceElement frame : stack) {
                builder.append("\n\tat ").append(frame);
            }
            Skein.LOGGER.error(builder.toString());
        }
        Thread self = Thread.currentThread();
        StringBuilder builder = new StringBuilder(self.getName()).append(" (waiting at the barrier)");
        for (StackTraceElement frame : self.getStackTrace()) {
            builder.append("\n\tat ").append(frame);
        }
        Skein.LOGGER.error(builder.toString());
    }

    /**
     * Wakes one parked worker per remaining task, up to the batch's own runner budget.
     *
     * <p>Only the first worker to take the batch does this.
     */
    private void recruit(Batch batch) {
        if (batch.recruited) {
            return;
        }
        batch.recruited = true;

        // Indices not yet claimed, less the one this worker is about to run.
        int spare = batch.count - batch.next.get() - 1;
        for (TickContext.Worker worker : workers) {
            if (spare <= 0) {
                break;
            }
            int woke = wakeFor(batch, worker);
            if (woke < 0) {
                break;
            }
            spare -= woke;
        }
    }

    /**
     * Wakes until the runner budget is met or a wake comes back slow, and reports what the waking
     * cost, or -1 if nothing was woken.
     */
    private long wakeUntilSlow(Batch batch) {
        long spent = -1;
        for (TickContext.Worker worker : workers) {
            long start = System.nanoTime();
            int woke = wakeFor(batch, worker);
            if (woke < 0) {
                break;
            }
            if (woke == 0) {
                continue;
            }
            long took = System.nanoTime() - start;
            // spent stays -1 until the first real wake, then sums every wake, including a slow one
            // that stops the loop.
            spent = Math.max(0, spent) + took;
            if (took > SLOW_WAKE_NANOS) {
                break;
            }
        }
        return spent;
    }

    /**
     * 1 if this worker was parked and has been woken for the batch, 0 if it was not ours to wake,
     * -1 if the batch is fully staffed.
     */
    private static int wakeFor(Batch batch, TickContext.Worker worker) {
        // A stale read is fine here, because takeParked settles it below.
        if (!worker.parked) {
            return 0;
        }
        int wakes = batch.wakes.get();
        // The caller is a runner too, so at most runners - 1 workers are woken.
        while (wakes < batch.runners - 1) {
            // Reserves a wake slot before touching the worker. That keeps the woken count within
            // runners - 1 even with several wakers racing.
            if (batch.wakes.compareAndSet(wakes, wakes + 1)) {
                // The worker woke by itself or another waker claimed it, so the slot is handed
                // back.
                if (!worker.takeParked()) {
                    batch.wakes.decrementAndGet();
                    return 0;
                }
                LockSupport.unpark(worker);
                return 1;
            }
            wakes = batch.wakes.get();
        }
        return -1;
    }

    /** The pool's estimate of what waking a worker costs, or zero while unmeasured. */
    public long wakeNanos() {
        return wakeNanos;
    }

    public void shutdown() {
        this.running = false;
        for (TickContext.Worker worker : workers) {
            // Cleared first so that no waker treats a worker that is shutting down as parked.
            worker.parked = false;
            LockSupport.unpark(worker);
            worker.interrupt();
        }
    }
}
