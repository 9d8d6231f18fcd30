package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.DeferredWork;
import com.elbenia.skein.core.Demotions;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.SkeinRefusal;
import com.elbenia.skein.core.TickContext;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Fallback wrap around the block and fluid random ticks in {@code ServerLevel.tickChunk}.
 *
 * <p>Outside a deferring tick the random tick runs unchanged. While deferring:
 *
 * <ul>
 *   <li>a demoted block or fluid is <b>parked</b> and re-checked at its position when the parked
 *       work runs; if it cannot be parked it ticks immediately; and</li>
 *   <li>anything else ticks in place with {@code TickContext.Local.ticking} naming it. A Skein
 *       refusal thrown out of it is swallowed; any other failure is rethrown under
 *       {@code RETHROW}, otherwise the block or fluid is demoted.</li>
 * </ul>
 *
 * <p>Applied with priority 100.
 */
@Mixin(value = ServerLevel.class, priority = 100)
public abstract class RandomTickFallbackMixin {

    @HookFor({})
    @WrapOperation(method = "tickChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/BlockState;randomTick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;)V"))
    private void skein$blockRandomTick(
            BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
            Operation<Void> original) {

        // When not deferring, vanilla behaviour runs with no parking, no bookkeeping and no
        // failure handling.
        if (!TickContext.deferring()) { original.call(state, level, pos, random); return; }

        // Demoted blocks are parked; the tick only runs if the same block is still there and still ticks.
        Block block = state.getBlock();
        if (Demotions.block(block)) {
            // The position may be a mutable cursor that the caller reuses. The parked work runs
            // later, so it needs its own copy.
            BlockPos at = pos.immutable();
            boolean parked = DeferredWork.park(() -> {
                BlockState now = level.getBlockState(at);
                // The state passed in is the one read when the parked work runs, not the captured
                // one, since its properties may have changed since parking.
                if (now.getBlock() == block && now.isRandomlyTicking())
                    original.call(now, level, at, random);
            });
            // If parking is refused, the tick runs now, so a demoted block is never silently
            // skipped.
            if (!parked) original.call(state, level, pos, random);
            return;
        }

        TickContext.Local local = TickContext.local();
        // The enclosing value is saved so that nested ticks restore it in finally, not null.
        Object outer = local.ticking;
        local.ticking = block;
        try {
            original.call(state, level, pos, random);
        } catch (RuntimeException | Error thrown) {
            // A refusal is checked before the crash policy, so it is never rethrown and never
            // demotes, even under RETHROW.
            if (SkeinRefusal.in(thrown)) {
                TickContext.resetBrackets();
                SkeinRefusal.swallowed(block, thrown);
                return;
            }
            // Under RETHROW the error leaves before resetBrackets. Only ticking is restored, by
            // finally.
            if (SkeinConfig.Live.crashPolicy == SkeinConfig.CrashPolicy.RETHROW) throw thrown;
            TickContext.resetBrackets();
            // Under any other policy the failure is absorbed and the chunk tick continues.
            Demotions.blockThrew(block, level, thrown);
        } finally {
            local.ticking = outer;
        }
    }

    @HookFor({})
    @WrapOperation(method = "tickChunk", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/material/FluidState;randomTick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;)V"))
    private void skein$fluidRandomTick(
            FluidState state, ServerLevel level, BlockPos pos, RandomSource random,
            Operation<Void> original) {

        if (!TickContext.deferring()) { original.call(state, level, pos, random); return; }

        Fluid fluid = state.getType();
        // This mirrors the block path. It is keyed by Fluid type, and the recheck compares that
        // type identity at the parked position.
        if (Demotions.fluid(fluid)) {
            BlockPos at = pos.immutable();
            boolean parked = DeferredWork.park(() -> {
                FluidState now = level.getFluidState(at);
                if (now.getType() == fluid && now.isRandomlyTicking())
                    original.call(now, level, at, random);
            });
            if (!parked) original.call(state, level, pos, random);
            return;
        }

        TickContext.Local local = TickContext.local();
        Object outer = local.ticking;
        local.ticking = fluid;
        try {
            original.call(state, level, pos, random);
        } catch (RuntimeException | Error thrown) {
            if (SkeinRefusal.in(thrown)) {
                TickContext.resetBrackets();
                SkeinRefusal.swallowed(fluid, thrown);
                return;
            }
            // As for blocks, the rethrow happens before resetBrackets, and finally still restores
            // ticking.
            if (SkeinConfig.Live.crashPolicy == SkeinConfig.CrashPolicy.RETHROW) throw thrown;
            TickContext.resetBrackets();
            Demotions.fluidThrew(fluid, level, thrown);
        } finally {
            local.ticking = outer;
        }
    }
}
