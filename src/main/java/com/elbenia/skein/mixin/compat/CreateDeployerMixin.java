/*
 * Runs Create's deployer use through safeOnUse while holding CreateCompat.LOCK, so a deployer's
 * interaction cannot interleave with other Create code wrapped by the same monitor on another
 * thread; @Pseudo lets the mixin load without Create.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.CreateCompat;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Serialises Create's {@code DeployerHandler.safeOnUse} under the shared {@code CreateCompat.LOCK}.
 */
@HookFor({Hooks.Feature.BLOCK_ENTITIES, Hooks.Feature.DIMENSIONS})
@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.deployer.DeployerHandler", remap = false)
public abstract class CreateDeployerMixin {

    // Static because the target is static; the parameters must match safeOnUse's in order, with
    // the Operation last, for MixinExtras to bind.
    @WrapMethod(method = "safeOnUse")
    private static InteractionResult skein$safeOnUse(final BlockState state, final Level level,
            final BlockPos pos, final Player player, final InteractionHand hand,
            final BlockHitResult hit, final Operation<InteractionResult> original) {
        // Java monitors are reentrant, so if the use reaches another wrapped Create method on this
        // thread the lock is re-entered rather than deadlocking.
        synchronized (CreateCompat.LOCK) {
            // Returning from inside the block releases the lock only after the original returns or
            // throws.
            return original.call(state, level, pos, player, hand, hit);
        }
    }
}
