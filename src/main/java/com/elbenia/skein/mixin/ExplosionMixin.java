package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.BulkRandom;
import com.elbenia.skein.core.CarpetCompat;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.ExplosionRays;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SkeinRandom;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Three explosion features share this class:
 *
 * <ul>
 *   <li><b>Parallel ray casting</b> — the block rays of
 *       {@code calculateExplodedPositions} are cast on the pool and their
 *       hits added to the returned list.</li>
 *   <li><b>Parallel exposure</b> — {@code getSeenPercent} for the nearby
 *       entities is computed ahead on the pool and looked up per entity,
 *       falling back to vanilla when no value is available.</li>
 *   <li><b>Block reads</b> — block states are read from a few held chunks,
 *       duplicate positions are skipped with a bitset, and fluid states are
 *       taken from the block state already read.</li>
 * </ul>
 */
@HookFor(Hooks.Feature.EXPLOSIONS)
@Mixin(ServerExplosion.class)
public abstract class ExplosionMixin implements ExplosionRays.Exposed {

    @Shadow @Final private ServerLevel level;

    @Shadow @Final private Vec3 center;

    @Shadow @Final private float radius;

    @Shadow @Final private ExplosionDamageCalculator damageCalculator;

    @Shadow @Final private @Nullable Entity source;

    /**
     * Cast hits waiting to be added at return; null when no cast was made or once they have been
     * added.
     */
    @Unique private ExplosionRays.@Nullable Hits skein$rays;

    @Unique private ExplosionRays.@Nullable Exposure skein$exposure;

    /**
     * The exposure computed for this explosion's current {@code hurtEntities}
     * call, or {@code null} outside it or when it was not computed.
     */
    @Override
    public ExplosionRays.Exposure skein$exposure() {
        return skein$exposure;
    }

    /**
     * Runs right after the detonate event, so the exposure covers the entity list as the event's
     * listeners left it.
     */
    @Inject(method = "hurtEntities(Ljava/util/List;)V",
            at = @At(value = "INVOKE", shift = At.Shift.AFTER,
                    target = "Lnet/neoforged/neoforge/event/EventHooks;onExplosionDetonate(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/ServerExplosion;Ljava/util/List;Ljava/util/List;)V",
                    remap = false))
    private void skein$exposeInParallel(List<BlockPos> blocks, CallbackInfo ci, @Local(ordinal = 1) List<Entity> nearby) {
        // A single-threaded pool has nothing to hand the work to.
        skein$exposure = SkeinConfig.Live.explosionHooks && SkeinConfig.Live.parallelExplosionRays
                && Skein.pool() != null && Skein.pool().size() > 1
                && !DimensionTicker.isQuarantined(level)
                ? ExplosionRays.exposure((Explosion) (Object) this, level, center, nearby)
                : null;
    }

    @WrapOperation(method = "hurtEntities(Ljava/util/List;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/ServerExplosion;getSeenPercent(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/entity/Entity;)F"))
    private float skein$exposedDamage(Vec3 centre, Entity entity, Operation<Float> original) {
        var exposure = skein$exposure;
        // NaN means there is no value for this entity, so vanilla's computation runs for that
        // entity alone.
        float seen = exposure == null ? Float.NaN : exposure.lookup(level, centre, entity);
        return Float.isNaN(seen) ? original.call(centre, entity) : seen;
    }

    @Inject(method = "hurtEntities(Ljava/util/List;)V", at = @At("RETURN"))
    private void skein$forgetExposure(List<BlockPos> blocks, CallbackInfo ci) {
        // Cleared at return so a later getSeenPercent outside this call never reads a stale
        // exposure.
        skein$exposure = null;
    }

    /**
     * The chunks the two loops below have fetched. Four slots are kept; past
     * them a chunk is simply fetched again for every read.
     */
    @Unique private final long[] skein$heldPositions = new long[4];
    @Unique private final @Nullable LevelChunk[] skein$heldChunks = new LevelChunk[4];
    @Unique private int skein$held;

    /**
     * Whether the ray cast has been decided for the current
     * {@code calculateExplodedPositions} call. The hits alone cannot tell,
     * since they are {@code null} also when the cast was declined.
     */
    @Unique private boolean skein$decided;

    /**
     * Lowest corner of the 16x16x16 box around the centre that
     * {@link #skein$visited} covers.
     */
    @Unique private int skein$minX;
    @Unique private int skein$minY;
    @Unique private int skein$minZ;

    /**
     * One bit per position in the box above, set once a position has been
     * added; allocated on first use.
     */
    @Unique private long @Nullable [] skein$visited;

    @Inject(method = "calculateExplodedPositions", at = @At("HEAD"))
    private void skein$beginRays(CallbackInfoReturnable<List<BlockPos>> cir) {
        // Every per-call field is reset here so nothing from an earlier call on this explosion
        // carries over.
        skein$visited = null;
        skein$held = 0;
        skein$rays = null;
        skein$decided = false;

        // The box spans floor-8 through floor+7 on each axis. A centre x of 3.5 gives minX -5 and
        // covers -5..10. Math.floor keeps negative centres right: -0.5 gives -9, not -8.
        skein$minX = (int) Math.floor(center.x) - 8;
        skein$minY = (int) Math.floor(center.y) - 8;
        skein$minZ = (int) Math.floor(center.z) - 8;
    }

    @ModifyExpressionValue(method = "calculateExplodedPositions",
            at = @At(value = "CONSTANT", args = "intValue=16", ordinal = 1))
    @HookFor(value = {}, yieldsUntil = "skein$feedCastRays", yields = Hooks.Feature.EXPLOSION_RAYS)
    private int skein$castRaysOnPool(int rays) {
        // The constant may be read more than once per call, so the decision and the cast happen
        // only on the first read and later reads reuse the result.
        if (!skein$decided) {
            skein$decided = true;
            if (rays == 16) ExplosionRays.markLoopHooked();
            // 16 is the vanilla block ray count; any other value came from
            // elsewhere and is left to the vanilla loop.
            skein$rays = rays == 16 && SkeinConfig.Live.explosionHooks
                    && ExplosionRays.eligible(level, damageCalculator, source)
                    // Carpet's block-damage setting is left to the vanilla loop.
                    && !CarpetCompat.explosionNoBlockDamage()
                    ? ExplosionRays.cast((Explosion) (Object) this, level, damageCalculator, center.x, center.y, center.z, radius)
                    : null;
        }
        // Returning 0 skips vanilla's ray loop; the cast hits are added at return.
        return skein$rays != null ? 0 : rays;
    }

    @ModifyReturnValue(method = "calculateExplodedPositions", at = @At("RETURN"))
    private List<BlockPos> skein$feedCastRays(List<BlockPos> blocks) {
        var rays = skein$rays;
        if (rays != null) {
            skein$rays = null;
            // An ObjectArrayList takes the hits directly. Any other list gets them in one addAll.
            if (blocks instanceof ObjectArrayList<BlockPos> list) {
                rays.addTo(list);
            } else {
                var extra = new ObjectArrayList<BlockPos>();
                rays.addTo(extra);
                blocks.addAll(extra);
            }
        }
        return blocks;
    }

    /**
     * Swaps vanilla's position set for a linked hash set, which keeps the
     * positions in insertion order.
     */
    @ModifyVariable(method = "calculateExplodedPositions",
            at = @At("STORE"), ordinal = 0, require = 0)
    @HookFor({})
    private Set<BlockPos> skein$blockSet(Set<BlockPos> original) {
        return SkeinConfig.Live.explosionHooks ? new ObjectLinkedOpenHashSet<>() : original;
    }

    @WrapOperation(method = "calculateExplodedPositions",
            at = @At(value = "INVOKE", target = "Ljava/util/Set;add(Ljava/lang/Object;)Z"),
            require = 0)
    @HookFor({})
    private boolean skein$skipDuplicateBlock(Set<BlockPos> blocks, Object value, Operation<Boolean> original) {
        if (!SkeinConfig.Live.explosionHooks) return original.call(blocks, value);

        var pos = (BlockPos) value;
        // A position inside the box has every difference in 0..15, so no bit
        // above the low four is set in any of them; a negative one sets them all.
        long dx = (long) pos.getX() - skein$minX, dy = (long) pos.getY() - skein$minY, dz = (long) pos.getZ() - skein$minZ;
        // For example, a dx of -1 or 16 fails this check, and the position goes to the set without
        // a bit.
        if (((dx | dy | dz) >>> 4) != 0) return original.call(blocks, value);

        // The index is dx + 16*dy + 256*dz, in 0..4095, so 64 longs of 64 bits cover it. (3, 2, 1)
        // gives 291: word 4, and since a long shift uses only the low six bits, 1L << 291 is bit
        // 35.
        int index = (int) (dx | dy << 4 | dz << 8);
        if (skein$visited == null) {
            skein$visited = new long[64];
        }
        long bit = 1L << index;
        int word = index >>> 6;
        // A set bit means the set already holds this position, so false is what add would return,
        // and the hash lookup is skipped.
        if ((skein$visited[word] & bit) != 0) return false;
        boolean added = original.call(blocks, value);
        // Marked only when the set took the position, so a bit never stands for a position the set
        // lacks.
        if (added) skein$visited[word] |= bit;
        return added;
    }

    /**
     * Reads block states through the held chunks instead of a chunk lookup
     * per block; anything outside the checks below goes to the real call.
     */
    @WrapOperation(method = {"calculateExplodedPositions", "interactWithBlocks"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"),
            require = 0)
    @HookFor({})
    private BlockState skein$blockFromHeldChunk(ServerLevel level, BlockPos pos, Operation<BlockState> original) {
        if (!SkeinConfig.Live.explosionHooks || level.isDebug()
                || !level.isInValidBounds(pos)
                || CarpetCompat.explosionNoBlockDamage()) {
            return original.call(level, pos);
        }

        // >> 4 rounds toward negative infinity, so x = -1 falls in chunk -1, not 0.
        int chunkX = pos.getX() >> 4, chunkZ = pos.getZ() >> 4;
        long position = ChunkPos.pack(chunkX, chunkZ);
        for (int i = 0; i < skein$held; i++) {
            if (skein$heldPositions[i] == position) {
                return skein$heldChunks[i].getBlockState(pos);
            }
        }

        // Not held yet: fetch the chunk and keep it while a slot is free.
        var chunk = level.getChunk(chunkX, chunkZ);
        // With all four slots full, the chunk is used for this read only and the held ones stay.
        if (skein$held < skein$heldChunks.length) {
            skein$heldPositions[skein$held] = position;
            skein$heldChunks[skein$held++] = chunk;
        }
        return chunk.getBlockState(pos);
    }

    @Inject(method = "interactWithBlocks", at = @At("HEAD"))
    private void skein$beginBlocks(List<BlockPos> blocks, CallbackInfo ci) {
        // Starts with no held chunks, so the ray pass's chunks are not carried into this loop.
        skein$held = 0;
    }

    @WrapOperation(method = "interactWithBlocks",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Util;shuffle(Ljava/util/List;Lnet/minecraft/util/RandomSource;)V"))
    private void skein$shuffleFromOneSource(List<?> blocks, RandomSource random, Operation<Void> original) {
        if (!SkeinConfig.Live.explosionHooks) {
            original.call(blocks, random);
            return;
        }
        // Unwrap a SkeinRandom to the source it currently draws from.
        RandomSource source = random instanceof SkeinRandom skein ? skein.current() : random;
        // Fall back to vanilla's shuffle, over the same source, when the bulk
        // shuffle is not available.
        if (!BulkRandom.confined(level) || !BulkRandom.shuffle(blocks, source)) {
            // The fallback shuffles with the unwrapped source, so both paths draw from the same
            // source.
            original.call(blocks, source);
        }
    }

    @Inject(method = "calculateExplodedPositions", at = @At("RETURN"))
    private void skein$releaseRayChunks(CallbackInfoReturnable<List<BlockPos>> cir) {
        skein$releaseHeldChunks();
    }

    @Inject(method = "interactWithBlocks", at = @At("RETURN"))
    private void skein$releaseBlockChunks(List<BlockPos> blocks, CallbackInfo ci) {
        skein$releaseHeldChunks();
    }

    /**
     * Drops the held chunk references so they do not outlive the loop that
     * fetched them.
     */
    @Unique
    private void skein$releaseHeldChunks() {
        // Only slots below the count were filled since the last reset.
        Arrays.fill(skein$heldChunks, 0, skein$held, null);
        skein$held = 0;
    }

    /**
     * Takes the fluid state from the block state just read instead of looking
     * it up again; debug worlds keep the real call.
     */
    @WrapOperation(method = "calculateExplodedPositions",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;getFluidState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;"),
            require = 0)
    @HookFor({})
    private FluidState skein$fluidFromBlock(ServerLevel level, BlockPos pos, Operation<FluidState> original, @Local BlockState state) {
        // Relies on the captured BlockState local being the state just read at pos.
        return SkeinConfig.Live.explosionHooks && !level.isDebug() ? state.getFluidState() : original.call(level, pos);
    }
}
