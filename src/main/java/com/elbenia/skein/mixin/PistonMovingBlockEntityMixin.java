/*
 * Wraps a piston's collided-entity pass so that the entity list found by its area query opens a
 * PistonPushes batch. Each entity move inside the pass is then offered to that batch, and the
 * batch is flushed when the method returns. All three hooks target moveCollidedEntities, so within
 * one call they run in the order begin, collect for each move, then flush.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.PistonPushes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs one piston push's entity moves as a {@link PistonPushes} batch. */
@HookFor(Hooks.Feature.PISTON_PUSHES)
@Mixin(PistonMovingBlockEntity.class)
public abstract class PistonMovingBlockEntityMixin {
    @WrapOperation(method = "moveCollidedEntities", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;"))
    private static List<Entity> skein$beginPush(Level level, Entity except, AABB area, Operation<List<Entity>> original) {
        // The query runs unchanged, and its result both opens the batch and is handed back, so
        // vanilla iterates the same list the batch was given.
        List<Entity> affected = original.call(level, except, area);
        PistonPushes.begin(level, affected);
        return affected;
    }

    @WrapOperation(method = "moveCollidedEntities", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;move(Lnet/minecraft/world/phys/Vec3;)V"))
    private static void skein$collectMove(Entity entity, Vec3 movement, Operation<Void> original) {
        // The original move goes to collect as a deferred action. When collect returns false the
        // move runs here at once, so a move the batch refuses still happens.
        if (!PistonPushes.collect(entity, () -> original.call(entity, movement))) original.call(entity, movement);
    }

    @Inject(method = "moveCollidedEntities", at = @At("RETURN"))
    private static void skein$flushPush(Level level, BlockPos pos, float nextProgress, PistonMovingBlockEntity blockEntity,
            CallbackInfo ci) {
        // Closes the batch that skein$beginPush opened for this pass.
        PistonPushes.flush();
    }
}
