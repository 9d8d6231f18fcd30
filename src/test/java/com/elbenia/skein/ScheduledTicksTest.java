package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.skein.core.SubTickOrder;

import host.ObserverClocks;
import host.Server;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.ScheduledTick;

import org.junit.jupiter.api.Test;

/**
 * The observer clock farms tick in parallel groups in the overworld, while a due repeating command
 * block (blacklisted) keeps the nether's block ticks on the level thread: both leave the same world.
 */
class ScheduledTicksTest {
    /** The last tick's scheduled-ticks line of {@code skein status}: passes, parallel, serial. */
    static final Pattern PHASE = Pattern.compile("scheduled ticks: .* over (\\d+) passes, (\\d+) parallel / (\\d+) serial");

    @Test
    void parallelTicksLeaveTheWorldAsSerialTicks() throws Exception {
        Server server = TestServer.start("general.threadCount", 4, "general.adaptive", false);
        ServerLevel nether = server.server.getLevel(Level.NETHER);
        repeatingCommandBlock(nether);
        TestServer.tick(server, 40);
        Matcher phase = PHASE.matcher(TestServer.run(server, "skein status"));
        assertTrue(phase.find() && Integer.parseInt(phase.group(2)) > 0, "no parallel scheduled ticks");
        assertEquals(digest(nether), digest(server.server.overworld()));
    }

    /** A repeating command block away from the farms, with its first tick due next tick. */
    static void repeatingCommandBlock(ServerLevel level) {
        BlockPos at = new BlockPos(-40, 1, -40);
        level.setBlock(at, Blocks.REPEATING_COMMAND_BLOCK.defaultBlockState(), 2);
        level.scheduleTick(at, Blocks.REPEATING_COMMAND_BLOCK, 1);
    }

    /**
     * The farms' blocks, then their pending ticks in the order they would run (sub-tick numbers
     * only as that order and whether stamped). Takes the pending ticks out of the level.
     */
    static String digest(ServerLevel level) {
        StringBuilder out = new StringBuilder();
        for (ChunkPos farm : ObserverClocks.farms()) {
            LevelChunk chunk = level.getChunk(farm.x(), farm.z());
            for (int y = 1; y <= 2; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = chunk.getBlockState(new BlockPos(farm.getMinBlockX() + x, y, farm.getMinBlockZ() + z));
                        out.append(BuiltInRegistries.BLOCK.getKey(state.getBlock()))
                                .append(state == state.getBlock().defaultBlockState() ? " " : "* ");
                    }
                }
            }
            for (LevelChunkTicks<?> ticks : List.of(chunk.getBlockTicks(), chunk.getFluidTicks())) {
                for (ScheduledTick<?> tick; (tick = ticks.poll()) != null; ) {
                    out.append('\n').append(tick.type()).append(tick.pos()).append(" at ").append(tick.triggerTick())
                            .append(tick.subTickOrder() == SubTickOrder.UNSTAMPED ? " unstamped" : "");
                }
            }
        }
        return out.toString();
    }
}
