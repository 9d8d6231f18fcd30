package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.clock.ServerClockManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When a level ticking in parallel modifies a clock, invalidating another
 * level's environment attribute cache is deferred past the dimension barrier
 * ({@link #skein$invalidateOthersAtBarrier}); the ticking level's own cache is
 * invalidated at once.
 */
@Mixin(ServerClockManager.class)
public abstract class ServerClockManagerMixin {
    @WrapOperation(
            method = "modifyClock",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/attribute/EnvironmentAttributeSystem;invalidateTickCache()V"))
    @HookFor(Hooks.Feature.DIMENSIONS)
    private void skein$invalidateOthersAtBarrier(EnvironmentAttributeSystem system, Operation<Void> original) {
        net.minecraft.world.level.Level current = com.elbenia.skein.core.TickContext.current();
        // Only a thread ticking some level, invalidating a different level's cache, tries to
        // defer. Its own level's cache, a caller outside any tick, or a deferral that is declined
        // all invalidate at once.
        if (current != null && current.environmentAttributes() != system
                && com.elbenia.skein.core.DimensionTicker.deferPastBarrier(() -> original.call(system))) {
            return;
        }
        original.call(system);
    }
}
