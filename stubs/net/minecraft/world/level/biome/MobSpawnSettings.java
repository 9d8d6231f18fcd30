// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Which mobs a biome spawns per category, and the spawn cost of some mob types. */
public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of(), Map.of());

    private final Map<MobCategory, List<SpawnerData>> spawners;
    private final Map<EntityType<?>, MobSpawnCost> mobSpawnCosts;

    public MobSpawnSettings(Map<MobCategory, List<SpawnerData>> spawners, Map<EntityType<?>, MobSpawnCost> mobSpawnCosts) {
        this.spawners = spawners;
        this.mobSpawnCosts = mobSpawnCosts;
    }

    public List<SpawnerData> getMobs(MobCategory category) {
        return this.spawners.getOrDefault(category, List.of());
    }

    /** The cost of the type, or null when the type spawns freely. */
    public MobSpawnCost getMobSpawnCost(EntityType<?> type) {
        return this.mobSpawnCosts.get(type);
    }

    /** A mob type that spawns in groups of minCount to maxCount. */
    public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {
    }

    /** How much spawn potential a mob adds (charge) and how much its area may hold (energyBudget). */
    public record MobSpawnCost(double energyBudget, double charge) {
    }
}
