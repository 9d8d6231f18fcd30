package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elbenia.skein.core.PistonPushes;

import host.QueryWorld;
import host.Server;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** A piston push of a TNT stack spread over the pool (entities.parallelPistonPushes) moves it as the serial push does. */
class PistonPushesTest {
    @Test
    void aPushedStackEndsWhereTheSerialPushPutsIt() throws Exception {
        // Pushes are spread only from a block-entity tick on the level's thread.
        Server server = TestServer.start("general.threadCount", 4, "entities.parallelPistonPushes", false,
                "blockEntities.enabled", false);
        TestServer.tick(server, 3);
        List<String> serial = pushed(server, new BlockPos(0, 200, -24));
        assertEquals(0, PistonPushes.batches());
        TestServer.set("entities.parallelPistonPushes", true);
        List<String> parallel = pushed(server, new BlockPos(8, 200, -24));
        assertEquals(serial, parallel);
        assertEquals(2, PistonPushes.batches());
    }

    /** Each TNT's height after a fresh stack at {@code at} is pushed, and the section it is filed under. */
    static List<String> pushed(Server server, BlockPos at) {
        List<Entity> stack = QueryWorld.piston(server.server.overworld(), at, 300);
        TestServer.tick(server, 2);
        return stack.stream().map(e -> e.getY() + " " + e.blockPosition().getY()).toList();
    }
}
