/*
 * Adds handlers at the entry and exit of four NaturalSpawner methods that read nothing and change
 * nothing, so each call is bracketed by a start hook and an end hook. Each start handler names its
 * partner through the yieldsUntil string, which spells the end handler's method name in this class
 * exactly, so renaming either side means changing the other. Start handlers carry the SPAWNING
 * feature, while end handlers carry an empty feature list. Priority 10000 is far above Mixin's
 * default of 1000, which changes where this mixin is ordered among other mixins on NaturalSpawner.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Spawning markers: empty start/end hooks bracketing the {@link NaturalSpawner} methods
 * {@code createState}, {@code spawnForChunk}, {@code spawnCategoryForChunk} and
 * {@code spawnCategoryForPosition}. Each start marker is tagged with the
 * {@link Hooks.Feature#SPAWNING} feature and yields until its matching end marker.
 */
@Mixin(value = NaturalSpawner.class, priority = 10000)
public abstract class NaturalSpawnerMarkerMixin {

    // createState - builds the per-tick SpawnState snapshot.

    @Inject(method = "createState", at = @At("HEAD"))
    @HookFor(value = Hooks.Feature.SPAWNING, yieldsUntil = "skein$createStateEnd")
    private static void skein$createStateStart(final int spawnableChunks,
                                               final Iterable<Entity> entities,
                                               final NaturalSpawner.ChunkGetter chunks,
                                               final LocalMobCapCalculator caps,
                                               final CallbackInfoReturnable<NaturalSpawner.SpawnState> cir) {} // marker

    /**
     * ModifyReturnValue at RETURN is applied at every return instruction in createState and
     * receives the SpawnState about to be returned. Because of that, this end marker runs on each
     * normal exit path, unlike the TAIL-based end markers below.
     */
    @ModifyReturnValue(method = "createState", at = @At("RETURN"))
    @HookFor({})
    private static NaturalSpawner.SpawnState skein$createStateEnd(final NaturalSpawner.SpawnState state) {
        // Whatever this returns replaces the snapshot that the caller of createState receives, so
        // it must stay the same reference.
        return state; // marker
    }

    // spawnForChunk - the per-chunk spawn pass.

    @Inject(method = "spawnForChunk", at = @At("HEAD"))
    @HookFor(value = Hooks.Feature.SPAWNING, yieldsUntil = "skein$spawnForChunkEnd")
    private static void skein$spawnForChunkStart(final ServerLevel level,
                                                 final LevelChunk chunk,
                                                 final NaturalSpawner.SpawnState state,
                                                 final List<MobCategory> categories,
                                                 final CallbackInfo ci) {} // marker

    @Inject(method = "spawnForChunk", at = @At("TAIL"))
    @HookFor({})
    private static void skein$spawnForChunkEnd(final ServerLevel level,
                                               final LevelChunk chunk,
                                               final NaturalSpawner.SpawnState state,
                                               final List<MobCategory> categories,
                                               final CallbackInfo ci) {} // marker

    /**
     * The parameter order must match spawnCategoryForChunk exactly (category, level, chunk,
     * predicate, callback, then CallbackInfo). If it does not, Mixin rejects the injection when
     * the class is loaded.
     */
    @Inject(method = "spawnCategoryForChunk", at = @At("HEAD"))
    @HookFor(value = Hooks.Feature.SPAWNING, yieldsUntil = "skein$spawnCategoryForChunkEnd")
    private static void skein$spawnCategoryForChunkStart(final MobCategory category,
                                                         final ServerLevel level,
                                                         final LevelChunk chunk,
                                                         final NaturalSpawner.SpawnPredicate extraTest,
                                                         final NaturalSpawner.AfterSpawnCallback callback,
                                                         final CallbackInfo ci) {} // marker

    /**
     * This is the end handler named by the yieldsUntil string just above. It is subject to the
     * same TAIL rule: only the final return of spawnCategoryForChunk reaches it.
     */
    @Inject(method = "spawnCategoryForChunk", at = @At("TAIL"))
    @HookFor({})
    private static void skein$spawnCategoryForChunkEnd(final MobCategory category,
                                                       final ServerLevel level,
                                                       final LevelChunk chunk,
                                                       final NaturalSpawner.SpawnPredicate extraTest,
                                                       final NaturalSpawner.AfterSpawnCallback callback,
                                                       final CallbackInfo ci) {} // marker

    // spawnCategoryForPosition - places mobs of one category around one position.

    @Inject(method = "spawnCategoryForPosition(Lnet/minecraft/world/entity/MobCategory;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/NaturalSpawner$SpawnPredicate;Lnet/minecraft/world/level/NaturalSpawner$AfterSpawnCallback;)V", at = @At("HEAD"))
    @HookFor(value = Hooks.Feature.SPAWNING, yieldsUntil = "skein$spawnCategoryForPositionEnd")
    private static void skein$spawnCategoryForPositionStart(final MobCategory category,
                                                            final ServerLevel level,
                                                            final ChunkAccess chunk,
                                                            final BlockPos start,
                                                            final NaturalSpawner.SpawnPredicate extraTest,
                                                            final NaturalSpawner.AfterSpawnCallback callback,
                                                            final CallbackInfo ci) {} // marker

    /**
     * The full descriptor pins both this handler and the start handler above to the overload with
     * these six parameters. Any other method named spawnCategoryForPosition is left unhooked, and
     * both strings must stay identical so the pair brackets the same method.
     */
    @Inject(method = "spawnCategoryForPosition(Lnet/minecraft/world/entity/MobCategory;Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/NaturalSpawner$SpawnPredicate;Lnet/minecraft/world/level/NaturalSpawner$AfterSpawnCallback;)V", at = @At("TAIL"))
    @HookFor({})
    private static void skein$spawnCategoryForPositionEnd(final MobCategory category,
                                                          final ServerLevel level,
                                                          final ChunkAccess chunk,
                                                          final BlockPos start,
                                                          final NaturalSpawner.SpawnPredicate extraTest,
                                                          final NaturalSpawner.AfterSpawnCallback callback,
                                                          final CallbackInfo ci) {} // marker
}
