/*
 * Each wrapper holds CreateCompat.LOCK for the whole static propagation call, so adding and
 * removing kinetic components never interleave with each other or with the other Create wrappers
 * on that lock. Because the monitor is reentrant, nested Create calls made during propagation on
 * the same thread re-enter it rather than deadlock.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.CreateCompat;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Wraps Create's {@code RotationPropagator.handleAdded}/{@code handleRemoved} under
 * {@link CreateCompat#LOCK}.
 */
@Pseudo
@HookFor({Hooks.Feature.BLOCK_ENTITIES, Hooks.Feature.ENTITIES})
@Mixin(targets = "com.simibubi.create.content.kinetics.RotationPropagator", remap = false)
public abstract class CreateRotationMixin {

    // @Coerce routes the Create-typed parameter through Object -- the body still forwards
    // the real object straight through.
    @WrapMethod(method = "handleAdded")
    private static void skein$handleAdded(Level level, BlockPos pos, @Coerce Object added,
                                          Operation<Void> original) {
        // The lock spans the full original, including anything it calls, and is released even if
        // the original throws.
        synchronized (CreateCompat.LOCK) {
            original.call(level, pos, added);
        }
    }

    @WrapMethod(method = "handleRemoved")
    private static void skein$handleRemoved(Level level, BlockPos pos, @Coerce Object removed,
                                            Operation<Void> original) {
        // Removal uses the same monitor as addition, so an add and a remove at neighbouring
        // positions cannot run at the same time.
        synchronized (CreateCompat.LOCK) {
            original.call(level, pos, removed);
        }
    }
}
