/*
 * Makes the targeted tick cache usable as a SpeeDeeCache.Entry, so callers can reset it to a given
 * tick.
 */
package com.elbenia.skein.mixin.compat;

import com.elbenia.skein.core.SpeeDeeCache;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "com.elbenia.speedeeentity.ofem.TickCache", remap = false)
public abstract class SpeeDeeTickCacheMixin implements SpeeDeeCache.Entry {

	@Shadow
	public long tick;
	@Shadow
	@Final
	public Long2ByteOpenHashMap map;

	@Override
	public void skein$clear(final long now) {
		// The map field is final, so it is emptied in place instead of being replaced.
		this.tick = now;
		this.map.clear();
	}
}
