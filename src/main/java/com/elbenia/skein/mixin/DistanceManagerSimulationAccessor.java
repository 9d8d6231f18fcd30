/*
 * Mixin accessor that returns DistanceManager's private simulationChunkTracker when the manager is
 * cast to this interface.
 */
package com.elbenia.skein.mixin;

import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.SimulationChunkTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the distance manager's simulation chunk tracker.
 */
@Mixin(DistanceManager.class)
public interface DistanceManagerSimulationAccessor {
  @Accessor("simulationChunkTracker")
  SimulationChunkTracker skein$simulationChunkTracker();
}
