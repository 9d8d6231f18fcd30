package com.elbenia.skein.mixin.compat;

import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.SpeeDeeCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Invalidates the level's SpeeDee caches whenever a block changes, so no thread keeps block-derived
 * state from before the change.
 */
@HookFor({})
@Mixin(Level.class)
public abstract class SpeeDeeBlockChangeMixin {
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("RETURN"))
    private void skein$invalidateOnChange(BlockPos pos, BlockState state, int flags, int limit,
            CallbackInfoReturnable<Boolean> cir) {
        // setBlock returns false when nothing changed, and then the caches stay valid.
        if (cir.getReturnValueZ()) {
            ((SpeeDeeCompat.LevelAccess) this).skein$speedeeCaches().invalidate();
        }
    }
}
