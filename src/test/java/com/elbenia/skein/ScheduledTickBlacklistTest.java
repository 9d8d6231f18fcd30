package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Server;

import java.util.List;
import java.util.regex.Matcher;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/**
 * A due tick of a blacklisted block sends its level's block ticks through the level thread, while
 * the fluid ticks stay parallel; an id that names nothing is logged and the rest of the list holds.
 */
class ScheduledTickBlacklistTest {
    @Test
    void blacklistedBlocksTickOnTheLevelThreadAndUnknownIdsAreIgnored() {
        Server[] server = new Server[1];
        String log = TestServer.capture(() -> {
            try {
                server[0] = TestServer.start("general.threadCount", 4, "general.adaptive", false,
                        "scheduledTicks.blacklist", List.of("minecraft:command_block", "minecraft:chain_command_block",
                                "minecraft:repeating_command_block", "minecraft:no_such_block"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, true);
        assertTrue(log.contains("minecraft:no_such_block"), log);
        for (ServerLevel level : server[0].server.getAllLevels()) {
            ScheduledTicksTest.repeatingCommandBlock(level);
        }
        TestServer.tick(server[0], 20);
        assertEquals("3", passes(server[0]));
        TestServer.set("scheduledTicks.blacklist", List.of("minecraft:no_such_block"));
        TestServer.tick(server[0], 2);
        assertEquals("6", passes(server[0]));
    }

    /** How many block and fluid tick containers ran in parallel in the last tick. */
    private static String passes(Server server) {
        Matcher phase = ScheduledTicksTest.PHASE.matcher(TestServer.run(server, "skein status"));
        return phase.find() ? phase.group(1) : "0";
    }
}
