/*
 * Holds CreateCompat.LOCK across a generating kinetic block entity's updateGeneratedRotation, so a
 * generator's update and the KineticNetwork methods wrapped under the same monitor never run at
 * once on different threads.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.CreateCompat;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Serialises a Create generator's {@code updateGeneratedRotation} under the shared
 * {@code CreateCompat.LOCK} — see {@link CreateCompat}.
 */
@HookFor({Hooks.Feature.BLOCK_ENTITIES, Hooks.Feature.ENTITIES})
@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity", remap = false)
public abstract class CreateGeneratorMixin {

    // Takes no arguments; the wrapper only brackets the original call with the monitor.
    @WrapMethod(method = "updateGeneratedRotation")
    private void skein$updateGeneratedRotation(final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call();
        }
    }
}
