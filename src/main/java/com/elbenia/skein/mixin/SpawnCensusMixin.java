package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.NaturalSpawns;

import java.util.List;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the mobcap census built in each chunk tick. While Skein is enabled and mob spawning is
 * off by gamerule, the vanilla census is rebuilt at most once every 20 ticks and reused in
 * between. Otherwise NaturalSpawns builds the census, and the vanilla build runs whenever it
 * returns nothing. The spawning chunks of the chunk loop then go to a {@link NaturalSpawns.Loop}.
 */
@HookFor({})
@Mixin(ServerChunkCache.class)
public abstract class SpawnCensusMixin {

    // how long the idle census is reused before it is rebuilt
    @Unique
    private static final long SKEIN$IDLE_CENSUS_TICKS = 20L;

    @Shadow
    @Final
    ServerLevel level;

    @Unique
    private NaturalSpawner.SpawnState skein$idleCensus;

    // Only meaningful while skein$idleCensus is non-null.
    @Unique
    private long skein$idleCensusTime;

    // reused across census builds
    @Unique
    private final NaturalSpawns.Census skein$census = new NaturalSpawns.Census();

    // plans the spawn attempts of each tick's spawning chunks on the pool, commits them in order
    @Unique
    private final NaturalSpawns.Loop skein$spawns = new NaturalSpawns.Loop();

    // createState's arguments are the four census inputs
    @WrapOperation(method = "tickChunks(Lnet/minecraft/util/profiling/ProfilerFiller;J)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/NaturalSpawner;createState("
            + "ILjava/lang/Iterable;Lnet/minecraft/world/level/NaturalSpawner$ChunkGetter;Lnet/minecraft/world/level/LocalMobCapCalculator;)Lnet/minecraft/world/level/NaturalSpawner$SpawnState;"))
    private NaturalSpawner.SpawnState skein$skipIdleCensus(int spawningChunks, Iterable<Entity> allEntities,
            NaturalSpawner.ChunkGetter chunkGetter, LocalMobCapCalculator localMobCaps,
            Operation<NaturalSpawner.SpawnState> original) {
        // disabled, or spawning on: drop the idle census and build a fresh one, falling back to vanilla
        if (!SkeinConfig.Live.enabled || level.getGameRules().get(GameRules.SPAWN_MOBS)) {
            // Dropping the idle census makes the first tick after spawning turns off again build a
            // fresh one instead of reusing one made under other settings.
            skein$idleCensus = null;
            var fast = NaturalSpawns.census(skein$census, this.level, spawningChunks, allEntities,
                    chunkGetter, localMobCaps);
            // A null from NaturalSpawns means it built nothing, so vanilla builds the census from
            // the same four inputs.
            return fast != null ? fast
                    : original.call(spawningChunks, allEntities, chunkGetter, localMobCaps);
        }
        // spawning is off: reuse the last vanilla census until it expires or the clock goes back
        long time = this.level.getGameTime();
        // Rebuild when nothing is cached, when 20 or more ticks have passed, or when game time
        // went backwards. For example, a census built at tick 100 is reused through tick 119 and
        // rebuilt at tick 120.
        if (skein$idleCensus == null
                || time - skein$idleCensusTime >= SKEIN$IDLE_CENSUS_TICKS
                || time < skein$idleCensusTime) {
            skein$idleCensus = original.call(spawningChunks, allEntities, chunkGetter,
                    localMobCaps);
            // The age is measured from the tick of the vanilla build, not from the last reuse.
            skein$idleCensusTime = time;
        }
        return skein$idleCensus;
    }

    // The loop keeps the list the chunk map is about to fill, and plans when the first chunk spawns.
    @HookFor(Hooks.Feature.SPAWNING)
    @ModifyArg(method = "tickChunks(Lnet/minecraft/util/profiling/ProfilerFiller;J)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkMap;collectSpawningChunks(Ljava/util/List;)V"))
    private List<LevelChunk> skein$beginSpawns(List<LevelChunk> spawning) {
        skein$spawns.begin(spawning);
        return spawning;
    }

    @HookFor(Hooks.Feature.SPAWNING)
    @WrapOperation(method = "tickChunks(Lnet/minecraft/util/profiling/ProfilerFiller;J)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/NaturalSpawner;spawnForChunk(Lnet/minecraft/server/level/ServerLevel;"
            + "Lnet/minecraft/world/level/chunk/LevelChunk;Lnet/minecraft/world/level/NaturalSpawner$SpawnState;Ljava/util/List;)V"))
    private void skein$spawnForChunk(ServerLevel level, LevelChunk chunk, NaturalSpawner.SpawnState state,
            List<MobCategory> categories, Operation<Void> original) {
        // Without a plan for this chunk the spawner runs as vanilla.
        if (!skein$spawns.spawn(level, chunk, state, categories)) original.call(level, chunk, state, categories);
    }

    // The spawning chunks are done when the walk of the block-ticking chunks starts.
    @HookFor(Hooks.Feature.SPAWNING)
    @Inject(method = "tickChunks(Lnet/minecraft/util/profiling/ProfilerFiller;J)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkMap;forEachBlockTickingChunk(Ljava/util/function/Consumer;)V"))
    private void skein$endSpawns(CallbackInfo ci) {
        skein$spawns.end(this.level);
    }
}
