/*
 * The tests share one four-thread server. The first spawns the same entity set in the nether with
 * entity threading on and in the end with it off, ticks each sixty times and compares digests. The
 * second adds recording mobs and a player whose ticks note TickContext.deferring(), then flips the
 * blacklist, player pinning and loaded-margin settings. The third follows an entity type that
 * throws through demotion and unquarantine, and the last drives a ClusterPass directly with a
 * chunk predicate. Tests that change settings or add entities restore the settings and discard the
 * entities before they end.
 */
package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.skein.core.ClusterPass;
import com.elbenia.skein.core.SkeinLevel;
import com.elbenia.skein.core.TickContext;
import com.mojang.authlib.GameProfile;

import host.Server;
import host.WorldEntities;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Parallel entities: ServerLevel.tick's entity loop through EntityTicker, on the stand-in world. */
class EntityTickerTest {
    static Server server;

    /** Whether each recording entity's last tick ran inside a parallel pass. */
    static final Map<Entity, Boolean> inParallel = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start("general.threadCount", 4, "general.adaptive", false);
    }

    @Test
    void parallelEntitiesLeaveTheWorldAsASerialRunDoes() {
        ServerLevel nether = server.server.getLevel(Level.NETHER);
        List<Entity> parallel = WorldEntities.spawn(nether);
        TestServer.tick(server, 60);
        List<String> parallelWorld = digest(nether, parallel);
        // This is read right after the parallel run, before the end's run adds more ticks: each
        // surviving entity must have ticked exactly sixty times.
        boolean oncePerTick = parallel.stream().allMatch(e -> e.isRemoved() || e.tickCount == 60);
        String status = TestServer.run(server, "skein status");
        // Entities are switched off and one tick passes before the end's set is spawned, so all
        // sixty of its ticks run with the setting off.
        TestServer.set("entities.enabled", false);
        TestServer.tick(server, 1);
        ServerLevel end = server.server.getLevel(Level.END);
        List<Entity> serial = WorldEntities.spawn(end);
        TestServer.tick(server, 60);
        TestServer.set("entities.enabled", true);

        // Both levels get the same spawn list, so equal digests mean the parallel run moved and
        // removed entities as the serial one did.
        assertEquals(digest(end, serial), parallelWorld);
        assertTrue(((SkeinLevel) nether).skein$entityPartition().crowding() > 0, "the nether ticked no parallel pass");
        assertTrue(oncePerTick);
        assertTrue(status.matches("(?s).*entities: .* [1-9]\\d* cells over [1-9]\\d* passes, [1-9]\\d* parallel.*"), status);
        assertTrue(status.contains("entity grid (overworld)") && status.contains("cluster tier"), status);
    }

    @Test
    void blacklistedTypesPlayersAndEntitiesNearUnloadedChunksTickOnTheLevelThread() {
        ServerLevel overworld = server.server.overworld();
        Entity control = record(overworld, EntityType.VILLAGER, 58.5);
        Entity creeper = record(overworld, EntityType.CREEPER, 62.5);
        Entity player = add(overworld, new ServerPlayer(overworld, new GameProfile(new UUID(1L, 1L), "Pinned")) {
            @Override
            public void tick() {
                inParallel.put(this, TickContext.deferring());
                super.tick();
            }
        }, 54.5);
        // Seven chunks out, three chunks short of the edge of the loaded square.
        Entity nearEdge = record(overworld, EntityType.VILLAGER, 120.5);

        TestServer.set("entities.blacklist", List.of("minecraft:creeper"));
        TestServer.tick(server, 2);
        // Only the control villager ticks deferred. The creeper is held back by the blacklist, the
        // player by pinning, and the far villager by the loaded margin of three chunks.
        assertEquals(Map.of(control, true, creeper, false, player, false, nearEdge, false), Map.copyOf(inParallel));

        TestServer.set("entities.blacklist", List.of());
        TestServer.set("entities.pinPlayers", false);
        TestServer.set("entities.loadedMarginChunks", 0);
        TestServer.tick(server, 2);
        // With all three rules relaxed, every recorder ticks deferred, so each exclusion above
        // came from its own setting.
        assertEquals(Map.of(control, true, creeper, true, player, true, nearEdge, true), Map.copyOf(inParallel));

        TestServer.set("entities.blacklist", List.of("minecraft:ender_dragon"));
        TestServer.set("entities.pinPlayers", true);
        TestServer.set("entities.loadedMarginChunks", 3);
        // Discarding the recorders and clearing the map keeps them out of later tests.
        for (Entity e : List.of(control, creeper, player, nearEdge)) e.discard();
        TestServer.tick(server, 1);
        inParallel.clear();
    }

    @Test
    void aTypeThatThrowsInParallelIsDemotedUntilUnquarantined() throws Exception {
        ServerLevel overworld = server.server.overworld();
        WorldEntities.Thrower thrower = new WorldEntities.Thrower(WorldEntities.THROWER, overworld);
        thrower.setPos(59.5, 1, 20.5);
        overworld.addFreshEntity(thrower);
        Path demoted = Path.of("config", "skein-demoted.txt");

        String log = TestServer.capture(() -> TestServer.tick(server, 1), true);
        assertTrue(log.contains("threw during parallel entity tick") && log.contains("type host:thrower"), log);
        assertTrue(Files.readString(demoted).contains("entity host:thrower"));
        assertTrue(TestServer.run(server, "skein status").contains("on the level thread after failing in parallel: host:thrower"));
        int ticked = thrower.tickCount;
        log = TestServer.capture(() -> TestServer.tick(server, 3), true);
        assertFalse(log.contains("threw"), log);
        // Once demoted, the thrower keeps ticking on the level thread: three ticks add three to
        // its count, and no throw is logged.
        assertEquals(ticked + 3, thrower.tickCount);

        assertTrue(TestServer.run(server, "skein unquarantine").contains("1 demoted type(s)"));
        assertFalse(Files.exists(demoted));
        assertFalse(TestServer.run(server, "skein status").contains("host:thrower"));
        log = TestServer.capture(() -> TestServer.tick(server, 1), true);
        // After unquarantine the type is back in parallel and throws again on the next tick.
        assertTrue(log.contains("type host:thrower threw"), log);

        thrower.discard();
        // A second unquarantine clears the demotion from that last throw before the tick that
        // removes the entity.
        TestServer.run(server, "skein unquarantine");
        TestServer.tick(server, 1);
    }

    @Test
    void aCandidateMovedToOthersTakesTheCandidatesNearItWithIt() {
        ServerLevel overworld = server.server.overworld();
        ClusterPass pass = new ClusterPass();
        Entity near = new Villager(EntityType.VILLAGER, overworld);
        Entity onTheEdge = new Villager(EntityType.VILLAGER, overworld);
        Entity far = new Villager(EntityType.VILLAGER, overworld);
        near.setPos(8, 1, 21);
        // Within 10 blocks (the radius of 2 and the widest half-width of 8) of chunk (0, 2), which is not entity-ticking.
        onTheEdge.setPos(8, 1, 22.5);
        far.setPos(8, 1, 0);
        pass.candidates().addAll(List.of(near, onTheEdge, far));

        pass.isolate(chunk -> chunk != ChunkPos.pack(0, 2), 2);

        // Chunk (0, 2) starts at z = 32, so onTheEdge at z = 22.5 is 9.5 blocks off, within the
        // reach of 10, while near at z = 21 is 11 off. Near moves only because it lies 1.5 blocks
        // from onTheEdge, which is why it comes second, and far at z = 0 stays.
        assertEquals(List.of(far), pass.candidates());
        assertEquals(List.of(onTheEdge, near), pass.others());
    }

    /** A mob of the type that records whether its ticks run inside a parallel pass. */
    private static Entity record(ServerLevel level, EntityType<? extends Mob> type, double x) {
        return add(level, new Mob(type, level) {
            @Override
            public void tick() {
                // The value is recorded before super.tick, so it is the context the tick starts in
                // even if the tick later fails.
                inParallel.put(this, TickContext.deferring());
                super.tick();
            }
        }, x);
    }

    private static Entity add(ServerLevel level, Entity entity, double x) {
        // All test entities share y = 1 and z = 20.5, so only x places them.
        entity.setPos(x, 1, 20.5);
        level.addFreshEntity(entity);
        return entity;
    }

    /** Each entity's type, position, motion, tick count and whether it is removed and in the level, in spawn order. */
    private static List<String> digest(ServerLevel level, List<Entity> entities) {
        List<String> out = new ArrayList<>();
        for (Entity e : entities) {
            // The last field is true only when the level's entity lookup by id returns this very
            // entity.
            out.add(e.getType() + " " + e.position().x + " " + e.position().y + " " + e.position().z + " "
                    + e.getDeltaMovement().x + " " + e.getDeltaMovement().y + " " + e.getDeltaMovement().z
                    + " " + e.tickCount + " " + e.isRemoved() + " " + (level.getEntities().get(e.getId()) == e));
        }
        return out;
    }
}
