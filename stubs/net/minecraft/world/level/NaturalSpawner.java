// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Natural mob spawning: a census of the level's mobs (createState), then per chunk and category
 * up to three groups tried around one random position, each mob checked against distance, biome,
 * spawn potential and the local mob caps.
 */
public final class NaturalSpawner {
    /** No mob spawns within 24 blocks of a player. */
    private static final double MIN_SPAWN_DISTANCE_SQR = 24.0 * 24.0;

    private NaturalSpawner() {}

    public static SpawnState createState(int spawnableChunks, Iterable<Entity> entities, ChunkGetter chunkGetter,
            LocalMobCapCalculator localMobCaps) {
        PotentialCalculator potential = new PotentialCalculator();
        Object2IntOpenHashMap<MobCategory> counts = new Object2IntOpenHashMap<>();
        for (Entity entity : entities) {
            if (entity instanceof Mob mob && (mob.isPersistenceRequired() || mob.requiresCustomPersistence())) {
                continue;
            }
            MobCategory category = entity.getClassification(true);
            if (category == MobCategory.MISC) {
                continue;
            }
            BlockPos pos = entity.blockPosition();
            chunkGetter.query(ChunkPos.pack(pos), chunk -> {
                MobSpawnSettings.MobSpawnCost cost = getRoughBiome(pos, chunk).getMobSettings().getMobSpawnCost(entity.getType());
                if (cost != null) {
                    potential.addCharge(pos, cost.charge());
                }
                if (entity instanceof Mob) {
                    localMobCaps.addMob(chunk.getPos(), category);
                }
                counts.addTo(category, 1);
            });
        }
        return new SpawnState(spawnableChunks, counts, potential, localMobCaps);
    }

    private static Biome getRoughBiome(BlockPos pos, ChunkAccess chunk) {
        return chunk.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    public static void spawnForChunk(ServerLevel level, LevelChunk chunk, SpawnState state, List<MobCategory> categories) {
        for (MobCategory category : categories) {
            if (state.canSpawnForCategoryLocal(category, chunk.getPos())) {
                spawnCategoryForChunk(category, level, chunk, state::canSpawn, state::afterSpawn);
            }
        }
    }

    public static void spawnCategoryForChunk(MobCategory category, ServerLevel level, LevelChunk chunk,
            SpawnPredicate extraTest, AfterSpawnCallback callback) {
        BlockPos start = getRandomPosWithin(level, chunk);
        if (start.getY() >= level.getMinY() + 1) {
            spawnCategoryForPosition(category, level, chunk, start, extraTest, callback);
        }
    }

    public static void spawnCategoryForPosition(MobCategory category, ServerLevel level, ChunkAccess chunk, BlockPos start,
            SpawnPredicate extraTest, AfterSpawnCallback callback) {
        if (chunk.getBlockState(start).isRedstoneConductor(chunk, start)) {
            return;
        }
        StructureManager structures = level.structureManager();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomSource random = level.getRandom();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int y = start.getY();
        int spawned = 0;
        for (int group = 0; group < 3; group++) {
            int x = start.getX();
            int z = start.getZ();
            MobSpawnSettings.SpawnerData data = null;
            SpawnGroupData groupData = null;
            int count = Mth.ceil(random.nextFloat() * 4.0F);
            int inGroup = 0;
            for (int n = 0; n < count; n++) {
                x += random.nextInt(6) - random.nextInt(6);
                z += random.nextInt(6) - random.nextInt(6);
                pos.set(x, y, z);
                double px = x + 0.5D;
                double pz = z + 0.5D;
                Player player = level.getNearestPlayer(px, y, pz, -1.0D, false);
                if (player == null) {
                    continue;
                }
                double distance = player.distanceToSqr(px, y, pz);
                if (!isRightDistanceToPlayerAndSpawnPoint(level, chunk, pos, distance)) {
                    continue;
                }
                if (data == null) {
                    Optional<MobSpawnSettings.SpawnerData> next = getRandomSpawnMobAt(level, structures, generator, category, random, pos);
                    if (next.isEmpty()) {
                        break;
                    }
                    data = next.get();
                    count = data.minCount() + random.nextInt(1 + data.maxCount() - data.minCount());
                }
                if (!isValidSpawnPostitionForType(level, category, structures, generator, data, pos, distance)
                        || !extraTest.test(data.type(), pos, chunk)) {
                    continue;
                }
                Mob mob = getMobForSpawn(level, data.type());
                if (mob == null) {
                    return;
                }
                mob.snapTo(px, y, pz, random.nextFloat() * 360.0F, 0.0F);
                if (!isValidPositionForMob(level, mob, distance)) {
                    continue;
                }
                groupData = EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(mob.blockPosition()),
                        EntitySpawnReason.NATURAL, groupData);
                spawned++;
                inGroup++;
                level.addFreshEntityWithPassengers(mob);
                callback.run(mob, chunk);
                if (spawned >= EventHooks.getMaxSpawnClusterSize(mob)) {
                    return;
                }
                if (mob.isMaxGroupSizeReached(inGroup)) {
                    break;
                }
            }
        }
    }

    /** A random position in the chunk, at a height between the bottom and the top filled section. */
    private static BlockPos getRandomPosWithin(Level level, LevelChunk chunk) {
        RandomSource random = level.getRandom();
        ChunkPos pos = chunk.getPos();
        int x = pos.getMinBlockX() + random.nextInt(16);
        int z = pos.getMinBlockZ() + random.nextInt(16);
        // Unlike Minecraft, which caps y at the world-surface heightmap of the chosen column plus
        // one, this stub caps it at the top of the chunk's highest filled section.
        int top = chunk.getMinY() + (chunk.getHighestFilledSectionIndex() + 1) * 16;
        int y = chunk.getMinY() + random.nextInt(Math.max(1, top - chunk.getMinY() + 1));
        return new BlockPos(x, y, z);
    }

    private static boolean isRightDistanceToPlayerAndSpawnPoint(ServerLevel level, ChunkAccess chunk,
            BlockPos.MutableBlockPos pos, double distanceSqr) {
        // Minecraft also refuses positions within 24 blocks of the world spawn point, and accepts
        // a position outside this chunk when the level can spawn entities there; this stub does
        // neither.
        return distanceSqr > MIN_SPAWN_DISTANCE_SQR && ChunkPos.pack(pos) == chunk.getPos().pack();
    }

    private static Optional<MobSpawnSettings.SpawnerData> getRandomSpawnMobAt(ServerLevel level, StructureManager structures,
            ChunkGenerator generator, MobCategory category, RandomSource random, BlockPos pos) {
        List<MobSpawnSettings.SpawnerData> mobs = mobsAt(level, category, pos);
        // The stub picks uniformly and ignores structures and generator; Minecraft picks by spawn
        // weight and can skip water ambient mobs in biomes with reduced water ambient spawns.
        return mobs.isEmpty() ? Optional.empty() : Optional.of(mobs.get(random.nextInt(mobs.size())));
    }

    private static List<MobSpawnSettings.SpawnerData> mobsAt(ServerLevel level, MobCategory category, BlockPos pos) {
        // Minecraft asks the chunk generator, which also adds the mobs of structures at the
        // position; this stub reads only the biome's list.
        return getRoughBiome(pos, level.getChunk(pos.getX() >> 4, pos.getZ() >> 4)).getMobSettings().getMobs(category);
    }

    /** The spawner's mob may appear here: a spawning category, inside the world, not inside but on a solid block. */
    private static boolean isValidSpawnPostitionForType(ServerLevel level, MobCategory category, StructureManager structures,
            ChunkGenerator generator, MobSpawnSettings.SpawnerData data, BlockPos.MutableBlockPos pos, double distanceSqr) {
        BlockPos below = new BlockPos(pos.getX(), pos.getY() - 1, pos.getZ());
        // Minecraft instead checks the type's spawn placement and spawn rules, that its spawn box
        // is free of collisions, and the despawn distance; this stub ignores distanceSqr,
        // structures and generator.
        return category != MobCategory.MISC && level.isInWorldBounds(pos)
                && !level.getBlockState(pos).isRedstoneConductor(level, pos)
                && level.getBlockState(below).isRedstoneConductor(level, below)
                && mobsAt(level, category, pos).contains(data);
    }

    private static Mob getMobForSpawn(ServerLevel level, EntityType<?> type) {
        // Minecraft catches an exception thrown while creating the entity and returns null; here
        // the exception propagates.
        return type.create(level, EntitySpawnReason.NATURAL) instanceof Mob mob ? mob : null;
    }

    private static boolean isValidPositionForMob(ServerLevel level, Mob mob, double distanceSqr) {
        BlockPos pos = mob.blockPosition();
        // The stub ignores distanceSqr and the mob's own spawn rules and obstruction checks.
        // Minecraft applies those checks and also rejects a mob that would despawn at that
        // distance.
        return level.isInWorldBounds(pos) && !level.getBlockState(pos).isRedstoneConductor(level, pos);
    }

    /** Finds the loaded chunk at a packed position and hands it over, if there is one. */
    @FunctionalInterface
    public interface ChunkGetter {
        void query(long pos, Consumer<LevelChunk> action);
    }

    @FunctionalInterface
    public interface SpawnPredicate {
        boolean test(EntityType<?> type, BlockPos pos, ChunkAccess chunk);
    }

    @FunctionalInterface
    public interface AfterSpawnCallback {
        void run(Mob mob, ChunkAccess chunk);
    }

    /** The census of one tick: mob counts per category, spawn potential and the local caps. */
    public static class SpawnState {
        private final int spawnableChunkCount;
        private final Object2IntOpenHashMap<MobCategory> mobCategoryCounts;
        private final PotentialCalculator spawnPotential;
        private final LocalMobCapCalculator localMobCapCalculator;

        private SpawnState(int spawnableChunkCount, Object2IntOpenHashMap<MobCategory> mobCategoryCounts,
                PotentialCalculator spawnPotential, LocalMobCapCalculator localMobCapCalculator) {
            this.spawnableChunkCount = spawnableChunkCount;
            this.mobCategoryCounts = mobCategoryCounts;
            this.spawnPotential = spawnPotential;
            this.localMobCapCalculator = localMobCapCalculator;
        }

        public int getSpawnableChunkCount() {
            return this.spawnableChunkCount;
        }

        public int getMobCount(MobCategory category) {
            return this.mobCategoryCounts.getInt(category);
        }

        /** The mob's spawn cost fits under its energy budget given the charges already placed. */
        private boolean canSpawn(EntityType<?> type, BlockPos pos, ChunkAccess chunk) {
            MobSpawnSettings.MobSpawnCost cost = getRoughBiome(pos, chunk).getMobSettings().getMobSpawnCost(type);
            return cost == null || this.spawnPotential.getPotentialEnergyChange(pos, cost.charge()) <= cost.energyBudget();
        }

        private void afterSpawn(Mob mob, ChunkAccess chunk) {
            BlockPos pos = mob.blockPosition();
            MobSpawnSettings.MobSpawnCost cost = getRoughBiome(pos, chunk).getMobSettings().getMobSpawnCost(mob.getType());
            if (cost != null) {
                this.spawnPotential.addCharge(pos, cost.charge());
            }
            MobCategory category = mob.getClassification(true);
            this.mobCategoryCounts.addTo(category, 1);
            this.localMobCapCalculator.addMob(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4), category);
        }

        private boolean canSpawnForCategoryLocal(MobCategory category, ChunkPos pos) {
            return this.localMobCapCalculator.canSpawn(category, pos);
        }
    }
}
