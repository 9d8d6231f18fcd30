/*
 * Supplies the entity-exposure fraction used for explosion damage from a value computed ahead of
 * time, when the explosion carries one. When it does not, it keeps the vanilla ray check.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.ExplosionRays;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Uses the exposure an explosion computed ahead through {@link ExplosionRays} for entity damage, and falls back to
 * {@code getSeenPercent} when there is none.
 */
@HookFor(Hooks.Feature.EXPLOSIONS)
@Mixin(ExplosionDamageCalculator.class)
public abstract class ExplosionDamageCalculatorMixin {
    /**
     * The trailing Explosion parameter is the explosion argument captured from
     * getEntityDamageAmount, so the wrapper can see which explosion is being scored.
     */
    @WrapOperation(method = "getEntityDamageAmount",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/ServerExplosion;getSeenPercent(Lnet/minecraft/world/phys/Vec3;" +
                            "Lnet/minecraft/world/entity/Entity;)F"))
    private float skein$exposedDamage(Vec3 centre, Entity entity, Operation<Float> original, Explosion explosion) {
        // Only explosions that implement ExplosionRays.Exposed can offer an Exposure; any other
        // explosion yields null here.
        ExplosionRays.Exposure exposure =
                explosion instanceof ExplosionRays.Exposed exposed ? exposed.skein$exposure() : null;
        // NaN marks "no answer". It covers both a missing Exposure and a lookup that has nothing
        // for this entity, so both cases end up in the same fallback below.
        float seen = exposure == null ? Float.NaN : exposure.lookup(entity.level(), centre, entity);
        return Float.isNaN(seen) ? original.call(centre, entity) : seen;
    }
}
