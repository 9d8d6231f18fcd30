/*
 * Gives callers a static entry point to the walk evaluator's per-position path-type lookup.
 */
package com.elbenia.skein.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes vanilla's static per-position path-type classifier {@code getPathTypeFromState}. */
@Mixin(WalkNodeEvaluator.class)
public interface WalkNodeEvaluatorInvoker {
    /**
     * Mixin replaces this body at load time with a call to the target, so callers get vanilla's
     * classification of the block at pos.
     */
    @Invoker("getPathTypeFromState")
    static PathType skein$getPathTypeFromState(final BlockGetter level, final BlockPos pos) {
        // Reached only if the interface was never transformed, so a missing mixin fails loudly.
        throw new AssertionError("mixin invoker");
    }
}
