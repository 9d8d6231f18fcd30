/*
 * One four-thread server, with block entity threading off, gets a probe ticker added to every
 * level. Each probe records its level id and whether the dimension phase was active, then runs any
 * one-shot action queued for that level in once. Tests queue a throw, a cross-level read or a
 * save, tick once, and read the recorded order and the status rows. After each test the crash
 * policy, blacklist and dimensions switch are reset, quarantine is lifted and one tick runs, so
 * the next test starts with every level back in the pass.
 */
package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.skein.core.DimensionTicker;

import host.Server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Which levels leave the parallel pass (quarantine, RETHROW, the blacklist, reaching across), and saves held past it. */
class DimensionRulesTest {
    static Server server;
    /** Each level's tick this server tick, in order: "id in the pass" or "id after the pass". */
    static final List<String> ticked = new CopyOnWriteArrayList<>();
    /** What a level's probe does once at its next tick. */
    static final Map<String, Runnable> once = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start("general.threadCount", 4, "general.adaptive", false,
                "blockEntities.enabled", false);
        for (ServerLevel level : server.server.getAllLevels()) {
            String id = level.dimension().identifier().toString();
            level.addBlockEntityTicker(new TickingBlockEntity() {
                public void tick() {
                    ticked.add(id + (DimensionTicker.phaseActive() ? " in the pass" : " after the pass"));
                    // Using remove rather than get makes each queued action run only once, even
                    // when it throws.
                    Runnable action = once.remove(id);
                    if (action != null) action.run();
                }
                public boolean isRemoved() { return false; }
                public BlockPos getPos() { return new BlockPos(0, 1, 0); }
            });
        }
        TestServer.tick(server, 5);
    }

    @AfterEach
    void reset() {
        TestServer.set("general.crashPolicy", "DISABLE");
        TestServer.set("dimensions.blacklist", List.of());
        TestServer.set("dimensions.enabled", true);
        TestServer.run(server, "skein unquarantine");
        tickOnce();
    }

    /** The levels' ticks during one server tick. */
    static List<String> tickOnce() {
        // The list is cleared before the tick, so the returned copy holds only this tick's
        // entries, and the copy stays fixed while later ticks add to the shared list.
        ticked.clear();
        server.tick();
        return List.copyOf(ticked);
    }

    /** The status row of a dimension. */
    static String row(String status, String id) {
        // When no line names the level, the whole status is returned instead, so a failing
        // assertion prints everything.
        return status.lines().filter(line -> line.contains(id)).findFirst().orElse(status);
    }

    @Test
    void aLevelThatThrowsIsQuarantinedUntilUnquarantine() {
        once.put("minecraft:the_nether", () -> { throw new IllegalStateException("test throw"); });
        String log = TestServer.capture(DimensionRulesTest::tickOnce, true);
        assertTrue(log.contains("minecraft:the_nether threw while ticking in parallel"), log);
        String status = TestServer.run(server, "skein status");
        assertTrue(row(status, "minecraft:the_nether:").endsWith("ms (quarantined after a crash)"), status);
        assertTrue(status.contains("tick failure(s) since start"), status);
        // Index 2 is the last of the three levels' entries. A quarantined nether moves out of the
        // pass to tick after it, behind the other two.
        assertEquals("minecraft:the_nether after the pass", tickOnce().get(2));
        assertTrue(TestServer.run(server, "skein unquarantine").contains("1 dimension(s)"));
        assertTrue(tickOnce().contains("minecraft:the_nether in the pass"));
    }

    @Test
    void underRethrowTheThrowEndsInACrashReport() {
        TestServer.set("general.crashPolicy", "RETHROW");
        tickOnce();
        IllegalStateException thrown = new IllegalStateException("test throw");
        once.put("minecraft:the_end", () -> { throw thrown; });
        ReportedException crash = assertThrows(ReportedException.class, DimensionRulesTest::tickOnce);
        // The crash report carries the very exception thrown in the probe, and the status names no
        // quarantine, so the throw is not also handled as a failure.
        assertSame(thrown, crash.getReport().getException());
        assertFalse(TestServer.run(server, "skein status").contains("quarantined"));
    }

    @Test
    void aBlacklistedLevelTicksAfterTheOthersAndWithDimensionsOffAllTickInTurn() {
        TestServer.set("dimensions.blacklist", List.of("minecraft:the_nether"));
        TestServer.run(server, "skein reload");
        tickOnce();
        assertEquals("minecraft:the_nether after the pass", tickOnce().get(2));
        assertTrue(row(TestServer.run(server, "skein status"), "minecraft:the_nether:").endsWith("ms (blacklisted)"));
        TestServer.set("dimensions.enabled", false);
        tickOnce();
        // With dimensions off no entry is in the pass, and the levels come in overworld, nether,
        // end order.
        assertEquals(List.of("minecraft:overworld after the pass", "minecraft:the_nether after the pass",
                "minecraft:the_end after the pass"), tickOnce());
    }

    @Test
    void aLevelThatReachesIntoAnotherTicksAfterTheOthers() {
        // The end's probe reads a block in the overworld, which is the reach its status row then
        // reports.
        once.put("minecraft:the_end", () -> server.server.overworld().getBlockState(new BlockPos(0, 0, 0)));
        tickOnce();
        assertTrue(row(TestServer.run(server, "skein status"), "minecraft:the_end:")
                .endsWith("ms (ticks after the others: reached into another dimension)"));
        assertEquals("minecraft:the_end after the pass", tickOnce().get(2));
    }

    @Test
    void aSaveCalledInsideThePassRunsPastTheBarrier() {
        LevelChunk spawn = server.server.overworld().getChunk(0, 0);
        spawn.markUnsaved();
        boolean[] unsavedAfterTheCall = new boolean[1];
        // The flag is true only if saveEverything returned true while the chunk was still unsaved
        // right after the call. Together with the check after the tick, this shows the save inside
        // the pass ran only later.
        once.put("minecraft:the_nether",
                () -> unsavedAfterTheCall[0] = server.server.saveEverything(true, true, false) && spawn.isUnsaved());
        tickOnce();
        assertTrue(unsavedAfterTheCall[0]);
        assertFalse(spawn.isUnsaved());
    }
}
