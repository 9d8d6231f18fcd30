package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.QueryWorld;
import host.Server;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** Collision queries answered from the candidates (entities.collisionIndex) meet the same entities as without. */
class CollisionIndexTest {
    @Test
    void tntFallsOntoTheSameShulkersWithTheIndexOnAsOff() throws Exception {
        Server server = TestServer.start("entities.collisionIndex", false);
        List<String> off = landed(server, new BlockPos(-40, 200, -40));
        TestServer.set("entities.collisionIndex", true);
        List<String> on = landed(server, new BlockPos(-40, 200, -30));
        assertEquals(off, on);
        assertTrue(on.contains("0.5 201.0 0.5"), on.toString());
    }

    /** Where each snowball and TNT of a fresh row of targets at {@code at} is 30 ticks later, from {@code at}. */
    static List<String> landed(Server server, BlockPos at) {
        List<Entity> thrown = QueryWorld.targets(server.server.overworld(), at, 4);
        TestServer.tick(server, 30);
        return thrown.stream().map(e -> (e.getX() - at.getX()) + " " + e.getY() + " " + (e.getZ() - at.getZ())).toList();
    }
}
