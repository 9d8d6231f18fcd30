/*
 * Starts a four-thread server with block entities ticked serially, counts what the ticking block
 * entities did over ten ticks, then switches parallel ticking on and checks that the next ten
 * ticks did the same. The status command must also show a nonzero parallel count.
 */
package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Server;
import host.TickingBlockEntities;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** Block entities ticked in parallel change the world exactly as the same ticks do serially. */
class ParallelBlockEntitiesTest {
    @Test
    void parallelTicksChangeTheWorldAsSerialTicksDo() throws Exception {
        Server server = TestServer.start("general.threadCount", 4, "general.adaptive", false,
                "blockEntities.enabled", false);
        ServerLevel overworld = server.server.overworld();
        TestServer.tick(server, 10);
        long[] serial = TickingBlockEntities.counts(overworld, 3);
        TestServer.set("blockEntities.enabled", true);
        TestServer.tick(server, 10);
        long[] both = TickingBlockEntities.counts(overworld, 3);
        String status = TestServer.run(server, "skein status");
        assertTrue(status.matches("(?s).*block entities: .* [1-9]\\d* parallel / .*"), status);
        long[] parallel = new long[both.length];
        // The counts taken after the second ten ticks still hold the serial ones, so subtracting
        // them leaves the parallel ticks alone.
        for (int i = 0; i < both.length; i++) parallel[i] = both[i] - serial[i];
        assertArrayEquals(serial, parallel);
    }
}
