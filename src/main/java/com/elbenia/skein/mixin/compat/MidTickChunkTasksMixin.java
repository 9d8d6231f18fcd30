package com.elbenia.skein.mixin.compat;

import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.TickContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * C2ME runs chunk tasks in the middle of a tick. Inside one of Skein's parallel ticks or phases
 * they would run on a worker, so they are skipped there and run at C2ME's next mid-tick call.
 */
@HookFor({})
@Pseudo
@Mixin(targets = "com.ishland.c2me.opts.scheduling.common.ServerMidTickTask", remap = false)
public abstract class MidTickChunkTasksMixin {
    @Inject(method = "executeTasksMidTick", at = @At("HEAD"), cancellable = true, remap = false)
    private void skein$notInsideParallelTick(CallbackInfo ci) {
        if (TickContext.current() != null || DimensionTicker.phaseActive()) {
            ci.cancel();
        }
    }
}
