package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.CollisionQueries;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TickContext;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Attributes the entity-collision query made from Entity.collide to the moving entity.
 */
@HookFor(Hooks.Feature.COLLISION_QUERIES)
@Mixin(Entity.class)
public abstract class EntityCollisionQueryMixin {
    // For marked entities, records the entity as the thread's collision source for the
    // duration of the query and restores the outer source afterwards.
    @WrapOperation(
        method = "collide",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getEntityCollisions(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;"
        )
    )
    private List<VoxelShape> skein$openCollisionQuery(
        Level level, Entity source, AABB area, Operation<List<VoxelShape>> original
    ) {
        // Unmarked entities bypass the context entirely, so their queries see whatever source is
        // already set.
        if (!CollisionQueries.marks(source)) {
            return original.call(level, source, area);
        }
        TickContext.Local local = TickContext.local();
        // Saving the outer source lets nested collide calls on the same thread hand it back
        // instead of clearing it.
        Entity outer = local.collisionSource;
        local.collisionSource = source;

        try {
            return original.call(level, source, area);
        } finally {
            // Runs even when the query throws, so a failed query never leaves this entity as the
            // thread's source.
            local.collisionSource = outer;
        }
    }
}
