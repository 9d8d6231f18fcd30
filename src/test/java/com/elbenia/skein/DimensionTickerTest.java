/*
 * Builds a twin server over the same dimensions and chunk generators, adds block entity counters
 * and level work to it, and ticks it forty times. Next, the test server, started with dimensions
 * off, gets a thread-recording ticker on each level, has dimensions switched on, and is ticked
 * forty times. The test passes when at least one ticker ran on a pool worker thread and each
 * level's game time and counter digest equals its twin's.
 */
package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.LevelWork;
import host.Server;
import host.TickingBlockEntities;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.junit.jupiter.api.Test;

/** The server's levels tick side by side on the pool (MinecraftServerMixin, DimensionTicker). */
class DimensionTickerTest {

    @Test
    void levelsTickOnWorkersAndEndAsTheyDoWithDimensionsOff() throws Exception {
        Server host = TestServer.start("general.threadCount", 4, "general.adaptive", false, "dimensions.enabled", false,
                "blockEntities.enabled", false);
        // The same world again, on a second server, ticked first while dimensions are off.
        MinecraftServer twin = new MinecraftServer(new LevelStorageSource(Path.of("twin")).createAccess("world"));
        for (ServerLevel level : host.server.getAllLevels()) {
            ServerLevel copy = new ServerLevel(twin, new PrimaryLevelData(), level.dimension(), null,
                    Holder.direct(new DimensionType(-64, 384)), level.getChunkSource().getGenerator(), 42L);
            twin.addLevel(copy);
            // A start ticket of radius 3 around chunk (0, 0) loads that area, and runAllTasks lets
            // the loading finish before the counters are built in it.
            copy.getChunkSource().addTicketWithRadius(TicketType.START, new ChunkPos(0, 0), 3);
        }
        twin.runAllTasks();
        TickingBlockEntities.build(twin.overworld(), 3);
        LevelWork.add(twin, 3);
        for (int i = 0; i < 40; i++) twin.tickServer(() -> true);

        Set<String> threads = ConcurrentHashMap.newKeySet();
        for (ServerLevel level : host.server.getAllLevels()) {
            level.addBlockEntityTicker(new TickingBlockEntity() {
                public void tick() { threads.add(Thread.currentThread().getName()); }
                public boolean isRemoved() { return false; }
                public BlockPos getPos() { return new BlockPos(0, 1, 0); }
            });
        }
        TestServer.set("dimensions.enabled", true);
        TestServer.tick(host, 40);

        // Any one worker name is enough; which levels went to workers is not checked.
        assertTrue(threads.stream().anyMatch(name -> name.startsWith("Skein Server Worker")), threads.toString());
        for (ServerLevel level : host.server.getAllLevels()) {
            // Each host level is compared with the twin's level of the same dimension, and the
            // dimension key labels a failing case.
            assertEquals(digest(twin.getLevel(level.dimension())), digest(level), level.dimension().toString());
        }
    }

    /** The level's game time and each block entity's counts. */
    private static String digest(ServerLevel level) {
        return level.getGameTime() + " " + Arrays.toString(TickingBlockEntities.counts(level, 3));
    }
}
