/*
 * When IN_LEVEL hooks are allowed, setting the return value at HEAD cancels SpeeDee's tickCache
 * body, and the level's cache is returned in its place. Otherwise nothing is set and the original
 * method runs as before.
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
 * Steers SpeeDee's {@code OFEMUtil.tickCache(Level)} at the level's own cache from
 * {@link SpeeDeeCompat#cacheFor} whenever {@code IN_LEVEL} hooks are allowed.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(targets = "com.elbenia.speedeeentity.ofem.OFEMUtil", remap = false)
public abstract class OFEMUtilMixin {

    @Inject(method = "tickCache", at = @At("HEAD"), cancellable = true, remap = false)
    private static void skein$threadCache(Level level, CallbackInfoReturnable<Object> cir) {
        // The check is evaluated on every call rather than cached here, so a change in the allowed
        // features takes effect on the next call.
        if (Hooks.allows(Hooks.Feature.IN_LEVEL)) {
            cir.setReturnValue(SpeeDeeCompat.cacheFor(level));
        }
    }
}
