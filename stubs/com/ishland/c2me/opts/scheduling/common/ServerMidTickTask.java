// Stand-in for C2ME's com.ishland.c2me.opts.scheduling.common.ServerMidTickTask: not the real class; only the members Skein uses, with plain bodies.
package com.ishland.c2me.opts.scheduling.common;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Chunk tasks that run in the middle of a server tick instead of waiting for its end. */
public class ServerMidTickTask {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void submit(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks queued so far. */
    public void executeTasksMidTick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
