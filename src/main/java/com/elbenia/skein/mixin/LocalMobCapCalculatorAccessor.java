package com.elbenia.skein.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LocalMobCapCalculator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the local mob-cap state {@link LocalMobCapCalculator} keeps:
 * the players near each chunk and the per-player mob counts.
 */
@Mixin(LocalMobCapCalculator.class)
public interface LocalMobCapCalculatorAccessor {

	/**
	 * Keys are packed long chunk positions. The returned map is the live one.
	 */
	@Accessor("playersNearChunk")
	Long2ObjectMap<List<ServerPlayer>> skein$playersNearChunk();

	/**
	 * The value type is left as a wildcard. Values are untyped to callers.
	 */
	@Accessor("playerMobCounts")
	Map<ServerPlayer, ?> skein$playerMobCounts();
}
