package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RedstoneTorchBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RedstoneTorchBlock.class)
public abstract class RedstoneTorchBlockMixin {
	/**
	 * Burnout bookkeeping reads and writes a shared static map of recent toggle lists without any locking. One lock
	 * guards both the trimming in {@code tick} and {@code isToggledTooFrequently}, so concurrent torches wait on each
	 * other instead of racing.
	 */

	@Unique
	private static final ReentrantLock SKEIN_TOGGLE_LOCK = new ReentrantLock();

	/** Trims stale toggles under the lock and returns null so the unguarded vanilla trim loop is skipped. */
	@WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
	private Object skein$trimRecentToggles(Map toggles, Object level, Operation<Object> original) {
		// The Map.get key is the level, and its game time is the clock that toggles are aged
		// against.
		long now = ((Level) level).getGameTime();
		SKEIN_TOGGLE_LOCK.lock();
		try {
			var list = (List) original.call(toggles, level);
			// Entries older than 60 game ticks are dropped from the head. With now at 1000, a
			// toggle at 939 is 61 old and removed, while one at 940 stays.
			while (list != null && !list.isEmpty() && now - ((ToggleAccessor) list.get(0)).skein$when() > 60L) {
				list.remove(0);
			}
		}
		finally {
			SKEIN_TOGGLE_LOCK.unlock();
		}
		return null;
	}

	@WrapMethod(method = "isToggledTooFrequently")
	private static boolean skein$guardRecentToggles(Level level, BlockPos pos, boolean logToggle, Operation<Boolean> original) {
		// The lock is static, so torches in every level share it and burnout checks run one at a
		// time.
		SKEIN_TOGGLE_LOCK.lock();
		try {
			return original.call(level, pos, logToggle);
		}
		finally {
			SKEIN_TOGGLE_LOCK.unlock();
		}
	}

}
