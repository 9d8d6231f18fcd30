// Stand-in world content for dimension threading: not the game's code. Gives each level a workload,
// so that it is busy enough to tick beside the others.
package host;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * Settings (system properties): {@code skein.world.villagers} villagers standing on the floor
 * around spawn in each busy level (default 1000), {@code skein.world.busyLevels} how many levels,
 * from the overworld on, get them (default 3; 1 leaves the nether and the end idle).
 */
public final class LevelWork {
    private LevelWork() {
    }

    public static void add(MinecraftServer server) {
        int villagers = Integer.getInteger("skein.world.villagers", 1000);
        int busy = Integer.getInteger("skein.world.busyLevels", 3);
        for (ServerLevel level : server.getAllLevels()) {
            if (busy-- <= 0) return;
            for (int i = 0; i < villagers; i++) {
                Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.EVENT);
                villager.setPos(i % 32 - 16 + 0.5, 1.0, i / 32 % 32 - 16 + 0.5);
                level.addFreshEntity(villager);
            }
        }
    }
}
