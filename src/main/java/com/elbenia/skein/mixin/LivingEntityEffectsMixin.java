/*
 * Reports whether a living entity's effect state is dirty while it still has at least one active
 * effect.
 */
package com.elbenia.skein.mixin;

import com.elbenia.skein.core.SkeinEffects;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes whether a {@link LivingEntity} has dirty effect state with at least
 * one active effect.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityEffectsMixin implements SkeinEffects {

	@Shadow
	private boolean effectsDirty;

	@Shadow
	@Final
	private Map<Holder<MobEffect>, MobEffectInstance> activeEffects;

	@Override
	public boolean skein$effectsPending() {
		// Both conditions must hold. A dirty entity whose effects have all been removed reports
		// false, and so does a clean entity that has effects.
		return this.effectsDirty && !this.activeEffects.isEmpty();
	}
}
