/*
 * Static invokers that let outside code call NaturalSpawner's private spawn helpers, such as biome
 * lookup, random position picking, distance and position checks, spawn-entry selection and mob
 * creation. At runtime each body is replaced by a call to the named target method, so the
 * AssertionError is thrown only if the mixin was not applied.
 */
package com.elbenia.skein.mixin;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers into the private spawn helpers of {@link NaturalSpawner}, so spawn
 * rounds can run the same position and placement checks vanilla uses.
 */
@Mixin(NaturalSpawner.class)
public interface NaturalSpawnerInvoker {

	@Invoker("getRoughBiome")
	static Biome skein$getRoughBiome(BlockPos pos, ChunkAccess chunk) {
		throw new AssertionError("mixin invoker");
	}

	@Invoker("getRandomPosWithin")
	static BlockPos skein$getRandomPosWithin(Level level, LevelChunk chunk) {
		throw new AssertionError("mixin invoker");
	}

	/**
	 * The distance and position checks take a MutableBlockPos and a squared distance, not a plain
	 * distance, and are passed straight to the target.
	 */
	@Invoker("isRightDistanceToPlayerAndSpawnPoint")
	static boolean skein$isRightDistanceToPlayerAndSpawnPoint(ServerLevel level, ChunkAccess chunk, BlockPos.MutableBlockPos pos, double distanceSqr) {
		throw new AssertionError("mixin invoker");
	}

	@Invoker("getRandomSpawnMobAt")
	static Optional<MobSpawnSettings.SpawnerData> skein$getRandomSpawnMobAt(ServerLevel level, StructureManager structureManager, ChunkGenerator generator, MobCategory category, RandomSource random, BlockPos pos) {
		throw new AssertionError("mixin invoker");
	}

	@Invoker("isValidSpawnPostitionForType")
	static boolean skein$isValidSpawnPositionForType(ServerLevel level, MobCategory category, StructureManager structureManager, ChunkGenerator generator, MobSpawnSettings.SpawnerData spawnerData, BlockPos.MutableBlockPos pos, double distanceSqr) {
		throw new AssertionError("mixin invoker");
	}

	/**
	 * May return null, as the annotation marks, so callers must check the result before using the
	 * mob.
	 */
	@Invoker("getMobForSpawn")
	static @Nullable Mob skein$getMobForSpawn(ServerLevel level, EntityType<?> type) {
		throw new AssertionError("mixin invoker");
	}

	@Invoker("isValidPositionForMob")
	static boolean skein$isValidPositionForMob(ServerLevel level, Mob entity, double distanceSqr) {
		throw new AssertionError("mixin invoker");
	}
}
