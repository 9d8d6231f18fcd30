/*
 * Exposes a large fireball's integer explosion power, widened to a float, as the radius that the
 * SkeinExplosive interface reports.
 */
package com.elbenia.skein.mixin;

import com.elbenia.skein.core.SkeinExplosive;

import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes a fireball's explosion power as its explosion radius.
 */
@Mixin(LargeFireball.class)
public abstract class LargeFireballMixin implements SkeinExplosive {

    @Shadow private int explosionPower;

    @Override public float skein$explosionRadius() { return explosionPower; }
}
