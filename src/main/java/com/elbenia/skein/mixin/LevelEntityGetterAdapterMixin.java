/*
 * Intercepts how the entity getter adapter wraps a plain Consumer for bounding-box lookups, and
 * substitutes Skein's own abortable consumer when the caller passed a projectile or collision
 * query marker. The marker's inner consumer is unwrapped and handed to the matching Targets type,
 * which then receives the entities found.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.CollisionQueries;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.ProjectileQueries;

import java.util.function.Consumer;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.level.entity.LevelEntityGetterAdapter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Carries projectile and collision query markers through the entity getter adapter. */
@HookFor({Hooks.Feature.PROJECTILE_QUERIES, Hooks.Feature.COLLISION_QUERIES})
@Mixin(LevelEntityGetterAdapter.class)
public abstract class LevelEntityGetterAdapterMixin {

    // A marked candidate consumer becomes the matching targets consumer;
    // anything else takes the vanilla path.
    @WrapOperation(method = "get(Lnet/minecraft/world/phys/AABB;Ljava/util/function/Consumer;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/util/AbortableIterationConsumer;forConsumer(Ljava/util/function/Consumer;)Lnet/minecraft/util/AbortableIterationConsumer;"))
    private <T> AbortableIterationConsumer<T> skein$carryQueryMarker(
            Consumer<T> consumer, Operation<AbortableIterationConsumer<T>> original) {
        // The projectile check runs first, so a consumer that matched both marker types would take
        // this path. The Candidates wrapper is dropped, and only its original consumer is passed
        // on.
        if (consumer instanceof ProjectileQueries.Candidates<T> candidates) {
            return new ProjectileQueries.Targets<>(candidates.original());
        }
        // Unwraps the collision marker the same way as the projectile one.
        if (consumer instanceof CollisionQueries.Candidates<T> candidates) {
            return new CollisionQueries.Targets<>(candidates.original());
        }
        // Unmarked consumers reach the original forConsumer call unchanged, so ordinary lookups
        // are unaffected.
        return original.call(consumer);
    }
}
