package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Server;

import java.util.regex.Matcher;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * Every parallel group stops after its first tick (skein.debug.scheduledStops), so the merge runs
 * the rest on the level thread in rank order, between the replayed writes of the ticks the groups
 * ran: the ticks still run, and new ones are numbered, in the serial run's sub-tick order.
 */
class ScheduledTickOrderTest {
    static {
        System.setProperty("skein.debug.scheduledStops", "true");
    }

    @Test
    void ticksLeftToTheMergeKeepTheSubTickOrder() throws Exception {
        Server server = TestServer.start("general.threadCount", 4, "general.adaptive", false);
        ServerLevel nether = server.server.getLevel(Level.NETHER);
        ScheduledTicksTest.repeatingCommandBlock(nether);
        TestServer.tick(server, 40);
        Matcher phase = ScheduledTicksTest.PHASE.matcher(TestServer.run(server, "skein status"));
        assertTrue(phase.find() && Integer.parseInt(phase.group(3)) > 0, "no scheduled ticks left to the merge");
        assertEquals(ScheduledTicksTest.digest(nether), ScheduledTicksTest.digest(server.server.overworld()));
    }
}
