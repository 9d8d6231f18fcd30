package com.elbenia.skein.mixin;

import com.elbenia.skein.core.SkeinTicker;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** The ticker a chunk binds to one block entity reports that block entity; the rebindable wrapper asks it. */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
public abstract class BoundTickerMixin implements SkeinTicker {
	@Shadow
	@Final
	private BlockEntity blockEntity;

	@Override
	public BlockEntity skein$blockEntity() {
		return blockEntity;
	}
}
