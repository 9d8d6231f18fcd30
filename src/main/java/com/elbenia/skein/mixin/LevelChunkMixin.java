/*
 * Adjusts chunk block writes and game-event listener registration for work that runs while
 * TickContext.deferring() is true. During such work, setBlockState reads the tick context's
 * capture flag, and listener additions and removals are handed to DeferredWork.park, with the
 * vanilla call cancelled once parked. Separately, every setBlockState that returns a previous
 * state bumps the owning level's block epoch through SkeinLevel. The two shadowed listener methods
 * let the parked lambdas reach the real methods later.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.DeferredWork;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SkeinLevel;
import com.elbenia.skein.core.TickContext;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks chunk block writes and game-event listener registration so that work
 * running deferred sees its own capture flag and has listener changes parked.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {

    /**
     * The owning level, cast to SkeinLevel to bump its block epoch.
     */
    @Shadow @Final Level level;

    /**
     * Within deferred work, {@code setBlockState} reads the capture flag of the
     * current tick context instead of the level's.
     */
    @WrapOperation(method = "setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At(value = "FIELD",
                    opcode = org.objectweb.asm.Opcodes.GETFIELD,
                    target = "Lnet/minecraft/world/level/Level;captureBlockSnapshots:Z"))
    @HookFor(Hooks.Feature.IN_LEVEL)
    private boolean skein$capturingHere(Level level, Operation<Boolean> original) {
        // Outside deferred work the level's own field is read as vanilla would.
        return TickContext.deferring() ? TickContext.local().capturing : original.call(level);
    }

    /**
     * A set that returned a previous state changed a block, so the level's
     * block epoch is bumped here.
     */
    @Inject(method = "setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At("RETURN"))
    @HookFor(Hooks.Feature.EXPLOSIONS)
    private void skein$blockChanged(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> cir) {
        // Only a non-null previous state counts as a change, so a set that returns null leaves the
        // epoch alone. The cast assumes every level carries the SkeinLevel methods.
        if (cir.getReturnValue() != null) ((SkeinLevel) level).skein$bumpBlockEpoch();
    }

    /**
     * Mixin binds this to the chunk's real method, so the body never runs; the parked lambda calls
     * it.
     */
    @Shadow
    private <T extends BlockEntity>
            void addGameEventListener(T blockEntity, ServerLevel level) {
        throw new AssertionError("shadow");
    }

    /**
     * Bound to the real removal method like the one above; the parked lambda calls it.
     */
    @Shadow
    private <T extends BlockEntity>
            void removeGameEventListener(T blockEntity, ServerLevel level) {
        throw new AssertionError("shadow");
    }

    @Inject(method = "addGameEventListener", at = @At("HEAD"), cancellable = true)
    @HookFor(Hooks.Feature.IN_LEVEL)
    private <T extends BlockEntity>
            void skein$parkListenerAdd(T blockEntity, ServerLevel level, CallbackInfo ci) {
        // A parked call re-enters this hook when it runs, and goes through only if deferring() is
        // false by then or park declines. When park returns false, nothing is cancelled and
        // vanilla registers the listener at once.
        if (TickContext.deferring() && skein$listens(blockEntity, level)
                && DeferredWork.park(() -> this.addGameEventListener(blockEntity, level))) {
            ci.cancel();
        }
    }

    @Inject(method = "removeGameEventListener", at = @At("HEAD"), cancellable = true)
    @HookFor(Hooks.Feature.IN_LEVEL)
    private <T extends BlockEntity>
            void skein$parkListenerRemove(T blockEntity, ServerLevel level, CallbackInfo ci) {
        // Mirrors the add hook. A removal parked behind a parked add keeps their order only as far
        // as DeferredWork runs parked work in order.
        if (TickContext.deferring() && skein$listens(blockEntity, level)
                && DeferredWork.park(() -> this.removeGameEventListener(blockEntity, level))) {
            ci.cancel();
        }
    }

    /** Whether the block entity's block provides a game-event listener for it. */
    @Unique
    private static boolean skein$listens(
            BlockEntity blockEntity, ServerLevel level) {
        // Block entities whose block is not an EntityBlock, or which get no listener, are never
        // parked.
        return blockEntity.getBlockState().getBlock() instanceof EntityBlock block
                && block.getListener(level, blockEntity) != null;
    }
}
