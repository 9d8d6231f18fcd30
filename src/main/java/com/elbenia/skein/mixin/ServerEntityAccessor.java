/*
 * Lets code typed against TrackingPass.Paired read any ServerEntity's private lastPassengers list.
 */
package com.elbenia.skein.mixin;

import com.elbenia.skein.core.TrackingPass;

import java.util.List;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reopens vanilla's existing retained-passenger diff. */
@Mixin(ServerEntity.class)
public interface ServerEntityAccessor extends TrackingPass.Paired {
	/**
	 * Mixin generates the body, which becomes the implementation of Paired's method.
	 */
	@Override
	@Accessor("lastPassengers")
	List<Entity> skein$lastPassengers();
}
