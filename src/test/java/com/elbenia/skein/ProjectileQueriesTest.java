/*
 * Fires snowballs at shulkers twice through CollisionIndexTest.landed, with marked projectile
 * queries off and then on, at two separate sites, and requires the same landings.
 */
package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Server;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Snowballs whose hit queries are marked in a threaded entity tick (entities.threadedProjectileQueries) hit the same shulkers. */
class ProjectileQueriesTest {
    @Test
    void snowballsHitTheSameShulkersWithMarkedQueriesAsWithout() throws Exception {
        Server server = TestServer.start("general.threadCount", 4, "entities.threadedProjectileQueries", false,
                "general.adaptive", false);
        List<String> off = CollisionIndexTest.landed(server, new BlockPos(-40, 200, -40));
        TestServer.set("entities.threadedProjectileQueries", true);
        List<String> on = CollisionIndexTest.landed(server, new BlockPos(-40, 200, -30));
        // The lists are compared as a whole, so order matters as well as content.
        assertEquals(off, on);
    }
}
