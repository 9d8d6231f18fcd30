package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.BlockEntityTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the block entity tickers of {@code tickBlockEntities} to {@link BlockEntityTicker}. */
@HookFor(Hooks.Feature.BLOCK_ENTITIES)
@Mixin(value = Level.class, priority = 900)
public abstract class BlockEntityLoopMixin {

    /** Begin the block entity pass for this level. */
    @Inject(method = "tickBlockEntities", at = @At("HEAD"))
    private void skein$beginBlockEntities(CallbackInfo ci) {
        // The begin at HEAD and the finish at RETURN bracket the loop. A RETURN injection does not
        // run when the method exits by throwing.
        BlockEntityTicker.begin((Level) (Object) this);
    }

    /** Collect a block entity for the thread pool instead of running its tick while the level is collecting. */
    @WrapOperation(method = "tickBlockEntities",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/block/entity/TickingBlockEntity;tick()V"))
    private void skein$collectBlockEntity(TickingBlockEntity ticker, Operation<Void> original) {
        Level self = (Level) (Object) this;
        // While the level is collecting, tickers are queued rather than run. Otherwise each ticks
        // inline exactly as before.
        if (BlockEntityTicker.collecting(self)) {
            BlockEntityTicker.collect(self, ticker);
        } else {
            original.call(ticker);
        }
    }

    /** Finish the block entity pass for this level. */
    @Inject(method = "tickBlockEntities", at = @At("RETURN"))
    private void skein$finishBlockEntities(CallbackInfo ci) {
        // Runs after every ticker in the loop has been either collected or ticked.
        BlockEntityTicker.finish((Level) (Object) this);
    }
}
