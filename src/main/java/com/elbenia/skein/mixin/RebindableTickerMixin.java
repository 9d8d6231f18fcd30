package com.elbenia.skein.mixin;

import com.elbenia.skein.core.SkeinTicker;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$RebindableTickingBlockEntityWrapper")
public abstract class RebindableTickerMixin implements SkeinTicker {
	/**
	 * The rebindable wrapper delegates {@link SkeinTicker#skein$blockEntity()} to the ticker it currently wraps, or
	 * reports no block entity if that ticker is not a {@link SkeinTicker}.
	 */

	@Shadow
	private TickingBlockEntity ticker;

	@Override
	public BlockEntity skein$blockEntity() {
		// Rebinding swaps the wrapped ticker, so each call follows whichever ticker is current.
		// Callers must handle null.
		return ticker instanceof SkeinTicker inner ? inner.skein$blockEntity() : null;
	}

}
