/*
 * Cancels SpeeDee's per-level tickCache accessor at HEAD and returns the cache chosen by
 * SpeeDeeCompat.cacheFor for this level. When IN_LEVEL is not allowed, the early return leaves the
 * original body to run.
 */
package com.elbenia.skein.mixin.compat;

import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SpeeDeeCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@code Level.speedee$tickCache()} return the level's own cache from
 * {@link SpeeDeeCompat#cacheFor} whenever {@code IN_LEVEL} hooks are allowed.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(value = Level.class, priority = 1500)
public abstract class SpeeDeeCacheHolderMixin {

    @Inject(method = "speedee$tickCache", at = @At("HEAD"), cancellable = true, remap = false)
    private void skein$threadTickCache(CallbackInfoReturnable<Object> cir) {
        // Returning without setting a value leaves the callback uncancelled, so SpeeDee's own
        // accessor runs.
        if (!Hooks.allows(Hooks.Feature.IN_LEVEL)) {
            return;
        }
        // The double cast gets past the compiler, which types this as the mixin class; at runtime
        // it is the Level instance.
        cir.setReturnValue(SpeeDeeCompat.cacheFor((Level) (Object) this));
    }
}
