package com.elbenia.skein.core;

import com.elbenia.skein.Skein;

import java.util.function.IntConsumer;

import net.minecraft.server.level.ServerLevel;

/** Parallel tasks whose side effects are batched and drained on the calling thread. */
public final class Slices {

    private Slices() {
    }

    /**
     * Runs {@code size} tasks in parallel slices. Each slice ticks inside a deferring context with
     * its own buffer; afterwards the buffers are drained in slice order, or folded into the
     * caller's own buffer if it is deferring.
     */
    public static void run(ServerLevel level, int size, IntConsumer body) {
        // Example: 1000 tasks on a 4-thread pool give 1000/16 + 1 = 63 per slice, which is 16
        // slices. Ten tasks make one slice of 16, run inline.
        int slice = Math.max(16, size / (Skein.pool().size() * 4) + 1);
        int slices = (size + slice - 1) / slice;
        DeferredBuffer[] parked = new DeferredBuffer[slices];

        Skein.pool().invokeAll(slices, index -> {
            DeferredBuffer buffer = new DeferredBuffer();
            // Stored by slice index, so the drain below follows slice order whichever thread ran
            // the slice.
            parked[index] = buffer;
            TickContext.State previous = TickContext.enter(level, true, buffer);
            try {
                for (int i = index * slice, end = Math.min(size, i + slice); i < end; i++) {
                    body.accept(i);
                }
            } finally {
                TickContext.exit(previous);
            }
        });

        // Fold into any outer buffer so nested queues still drain on the outer caller.
        DeferredBuffer own = TickContext.deferring() ? TickContext.buffer() : null;
        for (DeferredBuffer buffer : parked) {
            if (buffer == null || buffer.isEmpty()) {
                continue;
            }
            if (own != null) {
                buffer.transferTo(own);
            } else {
                buffer.drain(level);
            }
        }
    }
}
