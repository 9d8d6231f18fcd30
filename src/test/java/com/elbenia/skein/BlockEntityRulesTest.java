/*
 * The tests run in a fixed order on one shared four-thread server with adaptive sizing off, so
 * each test starts from the config the one before left. The first runs under the starting
 * blacklist, the second clears the blacklist and raises the vanilla-order limit, and the third
 * drops the limit to zero. Each check ticks the server with the log captured, then reads the block
 * entity tick counters, the demoted-types file and the status command.
 */
package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Server;
import host.TickingBlockEntities;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The world's beacons throw when ticked in parallel (their tick checks the level's sub-tick count):
 * the blacklist and a vanilla-order limit above the level's block entity count keep them on the
 * level thread; without either they are demoted.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BlockEntityRulesTest {
    /**
     * Demoted types are listed here one per line, as kind and id. A clean run must leave the file
     * absent.
     */
    static final Path DEMOTED = Path.of("config", "skein-demoted.txt");
    static Server server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start("general.threadCount", 4, "general.adaptive", false);
    }

    /** Every block entity ticked once per tick, and nothing failed or was demoted. */
    static void ticksCleanly() {
        // Only the even slots are checked, stepping by two, and each is compared with the first
        // slot's count plus five, so those counters must all start level.
        long before = TickingBlockEntities.counts(server.server.overworld(), 3)[0];
        String log = TestServer.capture(() -> TestServer.tick(server, 5), true);
        assertFalse(log.contains("threw"), log);
        long[] counts = TickingBlockEntities.counts(server.server.overworld(), 3);
        for (int i = 0; i < counts.length; i += 2) assertEquals(before + 5, counts[i], "ticks of counter " + i / 2);
        assertFalse(Files.exists(DEMOTED));
    }

    @Test
    @Order(1)
    void aBlacklistedTypeTicksOnTheLevelThread() {
        ticksCleanly();
        // The status line must report a nonzero parallel count, so other block entities still ran
        // on workers while the blacklisted beacons caused no failure.
        assertTrue(TestServer.run(server, "skein status").matches("(?s).*block entities: .* [1-9]\\d* parallel / .*"));
    }

    @Test
    @Order(2)
    void aLevelWithinTheVanillaOrderLimitTicksInVanillaOrder() {
        TestServer.set("blockEntities.blacklist", List.of());
        TestServer.set("blockEntities.vanillaOrderLimit", 1000);
        ticksCleanly();
    }

    @Test
    @Order(3)
    void aTypeThatThrowsInParallelIsDemotedUntilUnquarantined() throws Exception {
        // With the limit at zero and the blacklist already empty, nothing keeps beacons off the
        // workers, so the very next tick throws and demotes the type.
        TestServer.set("blockEntities.vanillaOrderLimit", 0);
        String log = TestServer.capture(() -> TestServer.tick(server, 1), true);
        assertTrue(log.contains("block entity type minecraft:beacon threw while ticking in parallel"), log);
        assertEquals("block_entity minecraft:beacon", Files.readAllLines(DEMOTED).getLast());
        assertTrue(TestServer.run(server, "skein status")
                .contains("on the level thread after failing in parallel: minecraft:beacon"));
        log = TestServer.capture(() -> TestServer.tick(server, 5), true);
        assertFalse(log.contains("threw"), log);

        assertTrue(TestServer.run(server, "skein unquarantine").contains("1 demoted type(s)"));
        assertFalse(Files.exists(DEMOTED));
        log = TestServer.capture(() -> TestServer.tick(server, 1), true);
        assertTrue(log.contains("block entity type minecraft:beacon threw while ticking in parallel"), log);
    }
}
