package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.skein.core.TrackingPass;
import com.mojang.authlib.GameProfile;

import host.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tracking of entities by players, walked on the pool and in the chunk map's own loop. */
class TrackingPassTest {
    static Server server;
    static ServerLevel level;
    static final List<ServerPlayer> players = new ArrayList<>();
    static final List<Creeper> creepers = new ArrayList<>();

    /**
     * 600 creepers sliding in all directions over x -78..70, and two players at x -96 and 96 who see
     * 160 blocks each way, to the edges of the sections at x 64 and -64, so some creepers slide out
     * of one player's sight into the other's. (Sight changes with the section, so it does not depend
     * on where in it a creeper was last seen.)
     */
    @BeforeAll
    static void start() throws Exception {
        for (String other : new String[] {"skein.world.tnt", "skein.world.fieldRadius", "skein.world.blockEntities", "skein.world.clockFarms",
                "skein.world.items", "skein.world.snowballs", "skein.world.mobs", "skein.world.players", "skein.world.entityRadius",
                "skein.world.shulkers", "skein.world.pistonTnt"}) {
            System.setProperty(other, "0");
        }
        System.setProperty("skein.spawnRadius", "7");
        server = TestServer.start("general.threadCount", 4, "entities.enabled", false);
        level = server.server.overworld();
        for (int i = 0; i < 2; i++) {
            ServerPlayer player = new ServerPlayer(level, new GameProfile(new UUID(0L, i), "Watcher" + i));
            player.setPos(i == 0 ? -96 : 96, 1, 0.5);
            level.addFreshEntity(player);
            players.add(player);
        }
        for (int i = 0; i < 600; i++) {
            Creeper creeper = EntityType.CREEPER.create(level, null);
            level.addFreshEntity(creeper);
            creepers.add(creeper);
        }
    }

    /**
     * Puts every creeper where it starts, with its starting motion, lets the trackers see them there
     * for a tick, and puts them back.
     */
    static void place() {
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) TestServer.tick(server, 1);
            for (int i = 0; i < creepers.size(); i++) {
                // The last of each row stands still at x 100, in a chunk that is loaded but not
                // entity-ticking: its teleports are not sent until it changes section.
                boolean far = i % 60 == 59;
                creepers.get(i).setPos(far ? 100.5 : -78.5 + 2.5 * (i % 60), 1, -45.5 + 9 * (i / 60));
                creepers.get(i).setDeltaMovement(far ? Vec3.ZERO : new Vec3(0.05 * (i % 13 - 6), 0, 0.05 * (i % 7 - 3)));
            }
        }
    }

    /**
     * Ticks the server, teleporting every 25th creeper a step first, and returns per tick and player
     * the packets it was sent and the entities it sees.
     */
    static List<String> watch(int ticks) {
        List<String> seen = new ArrayList<>();
        for (int t = 0; t < ticks; t++) {
            for (int i = t % 25; i < creepers.size(); i += 25) {
                Creeper c = creepers.get(i);
                c.teleportTo(level, 0.25, 0, 0, Set.of(net.minecraft.world.entity.Relative.X), 0, 0, false);
            }
            for (ServerPlayer p : players) p.packetsReceived = p.receivedDigest = 0;
            TestServer.tick(server, 1);
            for (ServerPlayer p : players) {
                List<Integer> ids = new ArrayList<>();
                for (Entity e : level.getChunkSource().chunkMap.entitiesSeenBy(p)) ids.add(e.getId());
                seen.add(t + " player " + players.indexOf(p) + ": " + p.packetsReceived + " packets, digest "
                        + p.receivedDigest + ", sees " + ids.size() + " " + ids.hashCode());
            }
        }
        return seen;
    }

    @Test
    void eachPlayerSeesAndIsSentTheSameWithTheWalkOnThePool() {
        place();
        long walks = TrackingPass.walks();
        long gathered = TrackingPass.sentOnPool();
        List<String> pooled = watch(40);
        // Only the overworld holds 512 tracked entities: one walk a tick.
        assertEquals(walks + 40, TrackingPass.walks());
        assertTrue(TrackingPass.sentOnPool() > gathered);
        // Every update gathered on the pool was sent; none was gathered for the far creepers.
        assertEquals(0, TrackingPass.unsent());

        TestServer.set("entities.threadedEntityTracking", false);
        place();
        walks = TrackingPass.walks();
        List<String> loop = watch(40);
        assertEquals(walks, TrackingPass.walks());
        assertEquals(loop, pooled);
        assertNotEquals(pooled.get(0).split("sees ")[1], pooled.get(78).split("sees ")[1]);
    }
}
