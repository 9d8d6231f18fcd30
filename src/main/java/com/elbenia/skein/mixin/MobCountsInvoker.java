package com.elbenia.skein.mixin;

import net.minecraft.world.entity.MobCategory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for {@code MobCounts.canSpawn}, which gates a spawn of the given
 * category against the tracked mob counts.
 */
@Mixin(targets = "net.minecraft.world.level.LocalMobCapCalculator$MobCounts")
public interface MobCountsInvoker {

	/**
	 * Call this on a MobCounts instance cast to this interface. It returns true when the category
	 * may still spawn.
	 */
	@Invoker("canSpawn")
	boolean skein$canSpawn(MobCategory category);
}
