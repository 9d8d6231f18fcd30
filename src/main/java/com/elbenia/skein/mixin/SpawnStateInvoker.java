/*
 * Lets other code build a NaturalSpawner.SpawnState from its four parts and reach its per-spawn
 * checks and bookkeeping. Mixin generates each body when it applies: callers call the static
 * factory directly and cast an existing SpawnState to this interface for the instance methods.
 */
package com.elbenia.skein.mixin;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.PotentialCalculator;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the SpawnState's private constructor, its local mob cap calculator and its spawn
 * checks.
 */
@Mixin(NaturalSpawner.SpawnState.class)
public interface SpawnStateInvoker {

    /**
     * The parameters must stay in the same order and types as the SpawnState constructor, since
     * the invoker is matched by signature.
     */
    @Invoker("<init>")
    static NaturalSpawner.SpawnState skein$create(
            int spawnableChunks,
            Object2IntOpenHashMap<MobCategory> mobCategoryCounts,
            PotentialCalculator potentialCalculator,
            LocalMobCapCalculator localMobCaps) {
        // Mixin replaces this body with the constructor call, so the throw runs only if the mixin
        // was not applied.
        throw new AssertionError("mixin invoker");
    }

    @Accessor("localMobCapCalculator")
    LocalMobCapCalculator skein$localMobCaps();

    @Invoker("canSpawn")
    boolean skein$canSpawn(EntityType<?> entityType, BlockPos pos, ChunkAccess chunk);

    @Invoker("afterSpawn")
    void skein$afterSpawn(Mob mob, ChunkAccess chunk);

    @Invoker("canSpawnForCategoryLocal")
    boolean skein$canSpawnForCategoryLocal(MobCategory category, ChunkPos chunkPos);
}
