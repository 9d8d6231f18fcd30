/*
 * Makes each brass tunnel distribute call hold the CreateCompat.LOCK monitor, the same one the
 * other Create wrappers take, so distribution never overlaps with them on another thread; @Pseudo
 * lets this load when Create is absent.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.CreateCompat;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Serialises Create's brass tunnel {@code distribute} under the shared {@code CreateCompat.LOCK}.
 */
@HookFor({Hooks.Feature.BLOCK_ENTITIES, Hooks.Feature.DIMENSIONS})
@Pseudo
@Mixin(targets = "com.simibubi.create.content.logistics.tunnel.BrassTunnelBlockEntity", remap = false)
public abstract class CreateBrassTunnelMixin {

    // WrapMethod wraps the whole body, so the lock is held across everything distribute calls;
    // targets is passed on unchanged.
    @WrapMethod(method = "distribute")
    private void skein$distribute(final List<?> targets, final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(targets);
        }
    }
}
