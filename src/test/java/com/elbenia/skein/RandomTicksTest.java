package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.skein.core.ChunkScan;
import com.elbenia.skein.core.Demotions;
import com.elbenia.skein.core.TickContext;
import com.elbenia.skein.core.TickMetrics;

import host.Server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The random ticks of the chunk loop on the pool (ChunkTicker), the chunk map's ticking walks
 * beside them (ChunkScan.TickingWalk), and the demotion of a block whose random tick throws in
 * parallel. A block filling one section of each chunk counts its random ticks per chunk: every
 * draw hits it, so a chunk ticked once per tick gets exactly randomTickSpeed (3) of them.
 */
class RandomTicksTest {
    static final Map<Long, AtomicInteger> COUNTS = new ConcurrentHashMap<>();
    static final Block COUNTER = register("counter", false);
    /** Throws while ticking in a parallel pass, as a block that is not thread-safe would. */
    static final Block FAULTY = register("faulty", true);
    static Server server;
    static ServerLevel level;

    static Block register(String name, boolean faulty) {
        return BuiltInRegistries.BLOCK.register(Identifier.fromNamespaceAndPath("test", name),
                new Block(Block.Properties.of().randomTicks()) {
                    @Override
                    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
                        if (faulty && TickContext.deferring()) throw new IllegalStateException("not thread-safe");
                        COUNTS.computeIfAbsent(ChunkPos.pack(pos), key -> new AtomicInteger()).incrementAndGet();
                    }
                });
    }

    @BeforeAll
    static void start() throws Exception {
        // The chunk counts below are those of a world without the clock farms.
        System.setProperty("skein.world.clockFarms", "0");
        server = TestServer.start("general.threadCount", 4, "general.adaptive", false);
        level = server.server.overworld();
    }

    /** Fills the section at y 16..31 of each chunk of the overworld's field (radius 8) with the block. */
    static void fill(Block block) {
        for (int x = -128; x < 144; x++) {
            for (int z = -128; z < 144; z++) {
                for (int y = 16; y < 32; y++) level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 0);
            }
        }
    }

    /** Ticks n times: each chunk in entity-ticking range got its 3 random ticks every tick, the others none. */
    static void tickAndCheck(int n) {
        COUNTS.clear();
        TestServer.tick(server, n);
        for (int cx = -8; cx <= 8; cx++) {
            for (int cz = -8; cz <= 8; cz++) {
                ChunkPos pos = new ChunkPos(cx, cz);
                AtomicInteger got = COUNTS.get(pos.pack());
                assertEquals(level.canSpawnEntitiesInChunk(pos) ? 3 * n : 0, got == null ? 0 : got.get(), pos.toString());
            }
        }
    }

    @Test
    void everyTickingChunkGetsItsRandomTicksOnThePoolAsOnTheLevelThread() {
        fill(COUNTER);
        TestServer.set("randomTicks.enabled", true);
        tickAndCheck(10);
        String status = TestServer.run(server, "skein status");
        assertTrue(status.matches("(?s).*random ticks: [^\n]* [1-9]\\d* parallel / \\d+ serial.*"), status);
        TestServer.set("randomTicks.enabled", false);
        tickAndCheck(10);
        assertFalse(TestServer.run(server, "skein status").contains("random ticks:"));
        TestServer.set("randomTicks.enabled", true);
    }

    @Test
    void chunkWalksRunOnThePoolWhenSwitchedOnAndAtTheirFloorWithTheSameChunksTicked() {
        fill(COUNTER);
        // The overworld has 13 x 13 entity-ticking chunks, the other levels 3 x 3.
        ChunkScan.minTickingChunks = 169;
        ChunkScan.minSpawningChunks = 169;
        long walks = ChunkScan.tickingWalks();
        tickAndCheck(5);
        assertEquals(walks + 2 * 5, ChunkScan.tickingWalks(), "both walks of each overworld tick");
        TestServer.set("randomTicks.parallelChunkScan", false);
        tickAndCheck(5);
        assertEquals(walks + 2 * 5, ChunkScan.tickingWalks());
        TestServer.set("randomTicks.parallelChunkScan", true);
        ChunkScan.minTickingChunks = 170;
        ChunkScan.minSpawningChunks = 170;
        tickAndCheck(5);
        assertEquals(walks + 2 * 5, ChunkScan.tickingWalks());
    }

    @Test
    void aBlockWhoseRandomTickThrowsInParallelIsDemotedAndTicksAfterEachPass() throws Exception {
        fill(FAULTY);
        TestServer.tick(server, 1);
        assertTrue(Demotions.block(FAULTY));
        assertTrue(Files.readString(Path.of("config", "skein-demoted.txt")).contains("block test:faulty"));
        // Every random tick of the demoted block runs, none of them inside a pass, where it throws.
        tickAndCheck(5);
        assertTrue(TickMetrics.of(TickMetrics.Phase.RANDOM_TICKS).parallel() > 0);
    }
}
