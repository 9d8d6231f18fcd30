/*
 * Wraps pickUpItem so that a raider belonging to a raid picks up items while holding that raid's
 * lock, the same lock RaidMixin uses. A raider with no raid runs the original without locking.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SkeinRaid;

import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;

import org.spongepowered.asm.mixin.Mixin;

@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(Raider.class)
public abstract class RaiderMixin {

    // Item pickup runs under the raid's lock while the raider belongs to a raid.
    @WrapMethod(method = "pickUpItem")
    private void skein$pickUpUnderRaidLock(
            final ServerLevel level,
            final ItemEntity item,
            final Operation<Void> original) {
        final Raid raid = Raider.class.cast(this).getCurrentRaid();
        if (raid == null) {
            original.call(level, item);
            return;
        }
        // The raid is read once and its lock kept in a local variable, so the same lock is
        // released even if the raider's raid changes during the call.
        final ReentrantLock lock =
                ((SkeinRaid) raid).skein$raidLock();
        lock.lock();
        try {
            original.call(level, item);
        } finally {
            lock.unlock();
        }
    }
}
