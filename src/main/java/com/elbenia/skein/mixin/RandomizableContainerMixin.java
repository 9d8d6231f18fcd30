package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.DeferredWork;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TickContext;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(RandomizableContainerBlockEntity.class)
public abstract class RandomizableContainerMixin {
	/**
	 * Loot-roll hardening: inventory access unpacks the loot table inline on the calling thread. During a deferred tick
	 * the roll is parked instead, and if the container was removed by the time the parked roll runs, the rolled
	 * contents are dropped into the level.
	 */

	@Shadow
	protected ResourceKey<LootTable> lootTable;
	/** de-dupes parked rolls: one queued roll per container is enough. */
	@Unique
	private boolean skein$rollParked;

	@WrapOperation(method = { "isEmpty", "getItem", "removeItem", "removeItemNoUpdate", "setItem" }, at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/block/entity/RandomizableContainerBlockEntity;unpackLootTable(Lnet/minecraft/world/entity/player/Player;)V"))
	private void skein$rollOnLevelThread(RandomizableContainerBlockEntity self, Player player, Operation<Void> original) {
		// With no loot table, or outside a deferred tick, the unpack runs inline as usual.
		if (lootTable == null || !TickContext.deferring()) {
            original.call(self, player);
            return;
		}
		// The flag is guarded by this object's monitor, so only one roll is queued even when
		// several threads touch the container.
		synchronized (this) {
			if (skein$rollParked) {
				// A roll is already queued, so this access returns without unpacking and the
				// caller sees the unrolled inventory.
				return;
			}
			skein$rollParked = true;
		}
		boolean parked = DeferredWork.park(() -> {
			synchronized (this) {
				// The flag is cleared before rolling, so a later access can queue another roll.
				skein$rollParked = false;
			}
			// The loot table may already have been unpacked since this roll was queued.
			if (lootTable == null) {
				return;
			}
			// Removal is read before the roll.
			boolean removed = self.isRemoved();
            original.call(self, player);
			if (removed && self.getLevel() != null) {
				// the roll landed in a removed block entity, so drop the contents here
				Containers.dropContents(self.getLevel(), self.getBlockPos(), self);
			}
		});
		if (!parked) {
			// The flag is cleared when parking is refused, or no later access could ever queue a
			// roll.
			synchronized (this) {
				skein$rollParked = false;
			}
            original.call(self, player);
		}
	}

}
