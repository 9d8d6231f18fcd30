package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.skein.core.TickContext;
import com.elbenia.skein.core.TickMetrics;

import host.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Natural spawning planned on the pool and committed in order (NaturalSpawns.Loop), around the
 * stand-in world's player, with its fallback to vanilla. A monster category may spawn while the
 * player has fewer than its cap (70) around; one chunk's spawn adds at most a cluster of 4, so a
 * filled cap holds 70 to 73 monsters, with or without Skein.
 */
class SpawningTest {
    static final AtomicInteger MADE_IN_A_PASS = new AtomicInteger();
    static final EntityType<Mob> PROBE = new EntityType<>("probe", Mob.class, (type, level) -> {
        if (TickContext.deferring()) MADE_IN_A_PASS.incrementAndGet();
        return new Mob(type, level);
    }, MobCategory.MONSTER, 0.6f, 1.95f);
    static final MobSpawnSettings RULES = new MobSpawnSettings(
            Map.of(MobCategory.MONSTER, List.of(new MobSpawnSettings.SpawnerData(PROBE, 1, 4))), Map.of());
    /** The same rules, but unreadable inside a parallel pass, so no plan can be made with them. */
    static final Biome UNPLANNABLE = new Biome(RULES) {
        @Override
        public MobSpawnSettings getMobSettings() {
            if (TickContext.deferring()) throw new IllegalStateException("not thread-safe");
            return super.getMobSettings();
        }
    };
    static Server server;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start("general.threadCount", 4, "general.adaptive", false);
        level = server.server.overworld();
    }

    /** Clears the monsters away and gives the fields (radius 8) the biome. */
    static void fields(Biome biome) {
        List<Entity> all = new ArrayList<>();
        level.getAllEntities().forEach(all::add);
        for (Entity entity : all) if (entity instanceof Mob) entity.discard();
        for (int cx = -8; cx <= 8; cx++) {
            for (int cz = -8; cz <= 8; cz++) level.getChunk(cx, cz).setBiome(biome);
        }
    }

    /** After n more ticks the monsters filled their cap, and no more. */
    static void tickAndCheckCap(int n) {
        TestServer.tick(server, n);
        int monsters = 0;
        for (Entity entity : level.getAllEntities()) if (entity.getType() == PROBE) monsters++;
        assertTrue(monsters >= 70 && monsters <= 73, monsters + " monsters");
    }

    @Test
    void monstersSpawnFromPlansMadeOnThePoolWithinTheirCapAsWithoutSkein() {
        TestServer.set("spawning.enabled", true);
        fields(new Biome(RULES));
        TestServer.tick(server, 1);
        String status = TestServer.run(server, "skein status");
        assertTrue(status.matches("(?s).*spawning: [^\n]* [1-9]\\d* parallel / \\d+ serial.*"), status);
        tickAndCheckCap(99);
        assertEquals(0, MADE_IN_A_PASS.get(), "monsters made inside a parallel pass");
        TestServer.set("spawning.enabled", false);
        fields(new Biome(RULES));
        tickAndCheckCap(100);
        assertFalse(TestServer.run(server, "skein status").contains("spawning:"));
        TestServer.set("spawning.enabled", true);
    }

    @Test
    void withoutAUsablePlanChunksSpawnAsVanilla() {
        // Every plan fails: each chunk's monsters are left to vanilla at commit.
        fields(UNPLANNABLE);
        TestServer.tick(server, 1);
        assertTrue(TickMetrics.of(TickMetrics.Phase.SPAWNING).serial() > 0);
        tickAndCheckCap(99);
        // Fewer spawning chunks than spawning.minChunks: no plan is made in the tick.
        TestServer.set("spawning.minChunks", 1000);
        fields(new Biome(RULES));
        tickAndCheckCap(100);
        assertFalse(TickMetrics.of(TickMetrics.Phase.SPAWNING).ran());
        TestServer.set("spawning.minChunks", 32);
    }
}
