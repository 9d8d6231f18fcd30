package com.elbenia.skein;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbenia.skein.core.DeferredBuffer;
import com.elbenia.skein.core.ExplosionRays;
import com.elbenia.skein.core.TickContext;

import host.Server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Explosions through ServerExplosion, as lit TNT and creepers set them off, with rays on the pool and without. */
class ExplosionRaysTest {
    static Server server;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        for (String other : new String[] {"skein.world.tnt", "skein.world.fieldRadius", "skein.world.blockEntities",
                "skein.world.clockFarms", "skein.world.items", "skein.world.snowballs", "skein.world.mobs", "skein.world.players",
                "skein.world.entityRadius",
                "skein.world.shulkers", "skein.world.pistonTnt"}) {
            System.setProperty(other, "0");
        }
        server = TestServer.start("general.threadCount", 4);
        level = server.server.overworld();
        TestServer.tick(server, 1);
    }

    /**
     * At (x, z): a 3x3 floor of TNT, a stone wall east of it, a creeper and an unlit TNT in the open
     * and the same behind the wall, and a TNT wall 9 blocks west that only a blast past the 16-block
     * cube reaches.
     */
    static void build(int x, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) level.setBlock(new BlockPos(x + dx, 1, z + dz), Blocks.TNT.defaultBlockState(), 3);
        }
        for (int y = 1; y <= 3; y++) {
            for (int dz = -1; dz <= 1; dz++) level.setBlock(new BlockPos(x + 3, y, z + dz), Blocks.STONE.defaultBlockState(), 3);
        }
        for (int y = 1; y <= 3; y++) {
            for (int dz = -2; dz <= 2; dz++) level.setBlock(new BlockPos(x - 9, y, z + dz), Blocks.TNT.defaultBlockState(), 3);
        }
        for (double[] at : new double[][] {{-4.5, 0.5}, {5.5, 0.5}}) {
            Creeper creeper = EntityType.CREEPER.create(level, null);
            creeper.setPos(x + at[0], 1, z + at[1]);
            level.addFreshEntity(creeper);
        }
        level.addFreshEntity(new PrimedTnt(level, x + 0.5, 1, z + 4.5));
        level.addFreshEntity(new PrimedTnt(level, x + 5.5, 1, z - 0.5));
    }

    static void blast(Entity source, int x, int z, float radius) {
        new ServerExplosion(level, source, null, new Vec3(x + 0.5, 2, z + 0.5), radius).explode();
    }

    /**
     * The blocks within 12 blocks of (x, z) other than the stone floor and the air above it, and the
     * entities there, relative to it; the entities are then removed.
     */
    static String scene(int x, int z) {
        StringBuilder out = new StringBuilder();
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                for (int y = 0; y <= 12; y++) {
                    var state = level.getBlockState(new BlockPos(x + dx, y, z + dz));
                    if (state.isAir() == (y > 0)) continue;
                    out.append(dx).append(',').append(y).append(',').append(dz).append(state).append('\n');
                }
            }
        }
        List<Entity> near = new ArrayList<>();
        level.getAllEntities().forEach(e -> {
            if (Math.abs(e.getX() - x) <= 12 && Math.abs(e.getZ() - z) <= 12) near.add(e);
        });
        List<String> entities = new ArrayList<>();
        for (Entity e : near) {
            entities.add(e.getClass().getSimpleName() + " " + e.position().add(-x, 0, -z) + " " + e.getDeltaMovement()
                    + (e instanceof LivingEntity living ? " health " + living.getHealth() : "")
                    + (e instanceof PrimedTnt tnt ? " fuse " + tnt.getFuse() : ""));
            e.discard();
        }
        entities.sort(null);
        return out + String.join("\n", entities);
    }

    static String tntBlast(int x, int z) {
        build(x, z);
        level.getRandom().setSeed(5);
        blast(new PrimedTnt(level, x + 0.5, 2, z + 0.5), x, z, 4.0F);
        return scene(x, z);
    }

    @Test
    void raysOnThePoolBlowUpHurtPushAndLightTheSameAsTheLoop() {
        long casts = ExplosionRays.casts();
        String pooled = tntBlast(-24, -24);
        assertEquals(casts + 1, ExplosionRays.casts());
        TestServer.set("entities.parallelExplosionRays", false);
        TestServer.tick(server, 1);
        String loop = tntBlast(0, -24);
        TestServer.set("entities.parallelExplosionRays", true);
        TestServer.tick(server, 1);
        assertEquals(casts + 1, ExplosionRays.casts());
        assertEquals(loop, pooled);
        assertTrue(pooled.contains("fuse") && pooled.contains("health 1"), pooled);
    }

    /**
     * A powered creeper's rays run past the 16-block cube the hits are marked in, as far as 9 blocks
     * west, the same on the pool as in the loop; a blast whose rays reach an unloaded chunk is not
     * cast on the pool.
     */
    @Test
    void raysPastTheCubeAndAnUnloadedChunk() {
        String[] scenes = new String[2];
        for (int i = 0; i < 2; i++) {
            long casts = ExplosionRays.casts();
            build(24 - 48 * i, -24 + 24 * i);
            Creeper creeper = EntityType.CREEPER.create(level, null);
            creeper.setPowered(true);
            level.getRandom().setSeed(5);
            blast(creeper, 24 - 48 * i, -24 + 24 * i, 6.0F);
            assertEquals(casts + 1 - i, ExplosionRays.casts());
            scenes[i] = scene(24 - 48 * i, -24 + 24 * i);
            TestServer.set("entities.parallelExplosionRays", i == 1);
            TestServer.tick(server, 1);
        }
        assertEquals(scenes[1], scenes[0]);
        assertTrue(scenes[0].contains("PrimedTnt (-8.5"), scenes[0]);
        // Chunk 4 is beyond the loaded radius of 3: the rays run in the loop, uncounted.
        long casts = ExplosionRays.casts();
        level.setBlock(new BlockPos(60, 1, 24), Blocks.TNT.defaultBlockState(), 3);
        blast(new PrimedTnt(level, 60.5, 2, 24.5), 60, 24, 4.0F);
        assertTrue(level.getBlockState(new BlockPos(60, 1, 24)).isAir());
        assertEquals(casts, ExplosionRays.casts());
    }

    @Test
    void exposureHoldsWhileTheBlocksTheCentreAndTheBoxesStay() {
        build(-24, 24);
        Vec3 centre = new Vec3(-23.5, 3, 24.5);
        List<Entity> near = new ArrayList<>();
        level.getAllEntities().forEach(e -> {
            if (Math.abs(e.getX() + 24) < 8 && Math.abs(e.getZ() - 24) < 8) near.add(e);
        });
        var exposure = ExplosionRays.exposure(new ServerExplosion(level, null, null, centre, 4.0F), level, centre, near);
        for (Entity e : near) {
            float seen = exposure.lookup(level, centre, e);
            if (e instanceof LivingEntity) assertTrue(Float.isNaN(seen));
            else assertEquals(ServerExplosion.getSeenPercent(centre, e), seen);
        }
        PrimedTnt open = (PrimedTnt) near.stream().filter(e -> e instanceof PrimedTnt && e.getX() < -20).findFirst().orElseThrow();
        PrimedTnt behind = (PrimedTnt) near.stream().filter(e -> e instanceof PrimedTnt && e.getX() > -20).findFirst().orElseThrow();
        assertNotEquals(exposure.lookup(level, centre, open), exposure.lookup(level, centre, behind));
        assertTrue(Float.isNaN(exposure.lookup(level, centre.add(1, 0, 0), open)));
        behind.setPos(behind.getX(), 2, behind.getZ());
        assertTrue(Float.isNaN(exposure.lookup(level, centre, behind)));
        assertEquals(ServerExplosion.getSeenPercent(centre, open), exposure.lookup(level, centre, open));
        level.setBlock(new BlockPos(-21, 3, 24), Blocks.AIR.defaultBlockState(), 3);
        assertTrue(Float.isNaN(exposure.lookup(level, centre, open)));
        scene(-24, 24);
    }

    /**
     * A blast during a deferring tick (as in a parallel entity tick) still casts on the pool, leaves
     * the TNT it lights parked in the tick's buffer, and once the buffer is applied the world is as
     * after the same blast on the level thread.
     */
    @Test
    void aBlastInADeferringTickParksWhatItSpawns() {
        String serial = tntBlast(0, 0);
        build(24, 0);
        long casts = ExplosionRays.casts();
        DeferredBuffer buffer = new DeferredBuffer();
        TickContext.State prior = TickContext.enter(level, true, buffer);
        try {
            TickContext.random().setSeed(5);
            blast(new PrimedTnt(level, 24.5, 2, 0.5), 24, 0, 4.0F);
        } finally {
            TickContext.exit(prior);
        }
        assertEquals(casts + 1, ExplosionRays.casts());
        long lit = 0;
        for (Entity e : level.getAllEntities()) if (e instanceof PrimedTnt && Math.abs(e.getX() - 24) < 12 && Math.abs(e.getZ()) < 12) lit++;
        assertEquals(2, lit);
        buffer.drain(level);
        assertEquals(serial, scene(24, 0));
    }
}
