/*
 * Replaces the filter of the entity query that a projectile's tick makes along its path with the
 * filter ProjectileQueries.mark returns. The level, the excluded entity and the box pass through
 * untouched.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.ProjectileQueries;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Marks a projectile's query for the entities in its way, for {@link ProjectileQueries}. */
@HookFor(Hooks.Feature.PROJECTILE_QUERIES)
@Mixin(Projectile.class)
public abstract class ProjectileMixin {
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;"))
    private List<Entity> skein$markHitQuery(Level level, Entity projectile, AABB path, Predicate<Entity> filter,
            Operation<List<Entity>> original) {
        // The entity the query excludes and vanilla's own filter both go to mark, and its result
        // stands in for that filter.
        return original.call(level, projectile, path, ProjectileQueries.mark(projectile, filter));
    }
}
