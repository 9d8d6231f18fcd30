package com.elbenia.skein.core;

import it.unimi.dsi.fastutil.objects.ObjectOpenCustomHashSet;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * The scheduled ticks one group is working through, in order.
 *
 * <p>Answers whether a tick of a given type at a given position is still to run in this group,
 * for the container that built it.</p>
 */
public final class ScheduledTickScope {
	private final Object owner;

	private final List<? extends ScheduledTick<?>> ticks;

	/**
	 * Index in ticks of the tick now running or next to run; only advance moves it.
	 */
	private int index;

	/**
	 * Null until willTick first needs it. Once built, advance keeps it in step.
	 */
	private Set<ScheduledTick<?>> remaining;

	public ScheduledTickScope(Object owner, List<? extends ScheduledTick<?>> ticks) {
		this.owner = owner;
		this.ticks = ticks;
	}

	public boolean owns(Object container) {
		return owner == container;
	}

	/** Moves past the tick about to run, so it no longer counts as pending. */
	public void advance() {
		if (remaining != null) {
			// Removed before the increment, since ticks.get(index) is the tick that is starting.
			remaining.remove(ticks.get(index));
		}

		index++;
	}

	/**
	 * True if a tick matching type and pos lies at or after index. The probe holds only type and
	 * pos, and UNIQUE_TICK_HASH compares on those.
	 */
	public boolean willTick(BlockPos pos, Object type) {
		// Built lazily from the ticks not yet run, and rebuilt if it emptied while ticks remain.
		if (remaining == null || (remaining.isEmpty() && index < ticks.size())) {
			remaining = new ObjectOpenCustomHashSet<>(ScheduledTick.UNIQUE_TICK_HASH);

			for (int i = index; i < ticks.size(); i++) {
				remaining.add(ticks.get(i));
			}
		}

		return remaining.contains(ScheduledTick.probe(type, pos));
	}
}
