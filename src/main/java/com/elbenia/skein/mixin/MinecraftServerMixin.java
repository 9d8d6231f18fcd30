package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.DeferredWork;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TickContext;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hosts Skein's parallel dimension ticking:
 * <ol>
 *   <li>The tick loop: the levels from {@link #getWorldArray()} are handed to
 *       {@link DimensionTicker#tickLevels}; when it handles them, the vanilla
 *       loop gets no levels to tick.</li>
 *   <li>The task-poll phase (pollTaskInternal): level task queues are not
 *       polled while a dimension phase is active.</li>
 * </ol>
 *
 * <p>Also parks {@code saveEverything}/{@code saveAllChunks} called from
 * within a tick context past the barrier, or into deferred work.</p>
 */
@HookFor(Hooks.Feature.DIMENSIONS)
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

	@Shadow
	@Final
	private Map<ResourceKey<Level>, long[]> perWorldTickTimes;

	@Shadow
	public abstract int getTickCount();

	@Shadow
	private ServerLevel[] getWorldArray() {
		throw new AssertionError("shadow");
	}

	@WrapOperation(
			method = "tickChildren",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/server/MinecraftServer;getWorldArray()[Lnet/minecraft/server/level/ServerLevel;"
			)
	)
	private ServerLevel[] skein$tickLevelsInParallel(
			final MinecraftServer self,
			final Operation<ServerLevel[]> original,
			final BooleanSupplier haveTime
	) {
		// Handing vanilla NO_LEVELS when DimensionTicker handled the levels keeps each level from
		// being ticked twice in one tick.
		final ServerLevel[] levels = original.call(self);
		final boolean handled = DimensionTicker.tickLevels(self, levels, haveTime, this::skein$recordTickTime);
		return handled ? DimensionTicker.NO_LEVELS : levels;
	}

	private void skein$recordTickTime(final ServerLevel level, final long nanos) {
		// Writes are serialized on the map, so the recorder can be called from more than one
		// thread.
		synchronized (this.perWorldTickTimes) {
			// This is a ring of 100 slots indexed by tick count. For example, tick 250 writes slot
			// 50.
			this.perWorldTickTimes.computeIfAbsent(level.dimension(), k -> new long[100])[this.getTickCount() % 100] = nanos;
		}
	}

	@WrapOperation(
			method = "pollTaskInternal",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;getAllLevels()Ljava/lang/Iterable;")
	)
	private Iterable<ServerLevel> skein$holdLevelQueuesDuringPhase(final MinecraftServer self, final Operation<Iterable<ServerLevel>> original) {
		// An empty list makes the poll skip every level queue, not just the active one.
		if (DimensionTicker.phaseActive()) {
			// No level queues are polled while the phase runs.
			return List.of();
		}
		return original.call(self);
	}

	@WrapMethod(method = "saveEverything")
	private boolean skein$saveEverythingAfterBarrier(
			final boolean suppressLog,
			final boolean flush,
			final boolean forced,
			final Operation<Boolean> original
	) {
		// When the save is parked, true is returned at once, before the save has actually run.
		if (skein$parkSave(() -> original.call(suppressLog, flush, forced))) {
			return true;
		}
		return original.call(suppressLog, flush, forced);
	}

	@WrapMethod(method = "saveAllChunks")
	private boolean skein$saveChunksAfterBarrier(
			final boolean suppressLog,
			final boolean flush,
			final boolean forced,
			final Operation<Boolean> original
	) {
		if (skein$parkSave(() -> original.call(suppressLog, flush, forced))) {
			return true;
		}
		return original.call(suppressLog, flush, forced);
	}

	/** Parks a save past the open barrier, or returns false when it can run now. */
	@Unique
	private static boolean skein$parkSave(final Runnable save) {
		// Outside a tick context the save always runs immediately.
		if (TickContext.current() == null) {
			return false;
		}
		// A deferred work park is tried only when the barrier refuses the save.
		return DimensionTicker.deferPastBarrier(save) || DeferredWork.park(save);
	}
}
