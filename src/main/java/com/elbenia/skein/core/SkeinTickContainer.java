package com.elbenia.skein.core;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * A scheduled-tick container bound to its level, with its own partition.
 */
public interface SkeinTickContainer {
	/**
	 * skein$level reports the level given here.
	 */
	void skein$bindLevel(ServerLevel level);

	ServerLevel skein$level();

	ClusterPartition<ScheduledTick<?>> skein$partition();
}
