// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.event;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;

/**
 * The points where NeoForge fires game events. The stand-in posts none (nothing listens for these),
 * so each hook returns its input unchanged.
 */
public class EventHooks {
    /** How many mobs one spawn attempt may place when no listener changes it. */
    private static final int DEFAULT_MAX_SPAWN_CLUSTER_SIZE = 4;

    public static void fireLevelTickPre(ServerLevel level, BooleanSupplier haveTime) {
    }

    public static void fireLevelTickPost(ServerLevel level, BooleanSupplier haveTime) {
    }

    /** The difficulty is whatever ServerLevel.getCurrentDifficultyAt hands out; it is only passed along. */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevel level, Object difficulty,
            EntitySpawnReason reason, SpawnGroupData groupData) {
        return groupData;
    }

    public static int getMaxSpawnClusterSize(Mob mob) {
        return DEFAULT_MAX_SPAWN_CLUSTER_SIZE;
    }

    /** Listeners could change both lists; with none, they stay as they are. */
    public static void onExplosionDetonate(Level level, ServerExplosion explosion, List<Entity> entities,
            List<BlockPos> blocks) {
    }
}
