/*
 * Wraps the static Frequency.of factory of Create's redstone link handler so each call runs while
 * holding the lock in CreateCompat; @Pseudo lets the mixin name its target class as a string.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.elbenia.skein.core.CreateCompat;
import com.elbenia.skein.core.HookFor;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@HookFor({})
@Pseudo
@Mixin(targets = "com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler$Frequency", remap = false)
public abstract class CreateFrequencyMixin {
    // Wrapping the whole method routes every caller of of through the lock.
    @WrapMethod(method = "of")
    private static RedstoneLinkNetworkHandler.Frequency skein$of(
            ItemStack stack,
            Operation<RedstoneLinkNetworkHandler.Frequency> original
    ) {
        // Create the frequency while holding the shared frequency lock
        synchronized (CreateCompat.FREQUENCY_LOCK) {
            // The lock is released on return or if the original call throws.
            return original.call(stack);
        }
    }
}
