/*
 * Gives each Raid its own ReentrantLock, exposed through SkeinRaid so that RaiderMixin takes the
 * same lock, and wraps seven Raid methods so their bodies run while holding it. There is no
 * held-by-current-thread shortcut here: a nested call on the same thread just raises the hold
 * count and lowers it again on unlock.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SkeinRaid;

import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(Raid.class)
public abstract class RaidMixin implements SkeinRaid {

    // Per-raid lock guarding the wrapped raid mutators and queries.
    @Unique
    private final ReentrantLock skein$raidLock = new ReentrantLock();

    /**
     * Returns the same final lock for the raid's whole life, so every caller synchronizes on one
     * object.
     */
    @Override
    public ReentrantLock skein$raidLock() {
        return skein$raidLock;
    }

    /**
     * The descriptor pins the four-argument addWaveMob that returns boolean.
     */
    @WrapMethod(method = "addWaveMob(Lnet/minecraft/server/level/ServerLevel;ILnet/minecraft/world/entity/raid/Raider;Z)Z")
    private boolean skein$lockAddWaveMob(
            final ServerLevel level,
            final int wave,
            final Raider raider,
            final boolean isRecruited,
            final Operation<Boolean> original) {
        // lock() comes before try, so if acquiring fails, the finally block never unlocks a lock
        // this thread does not hold.
        this.skein$raidLock.lock();
        try {
            return original.call(level, wave, raider, isRecruited);
        } finally {
            this.skein$raidLock.unlock();
        }
    }

    @WrapMethod(method = "removeFromRaid")
    private void skein$lockRemoveFromRaid(
            final ServerLevel level,
            final Raider raider,
            final boolean wanderedOutOfRaid,
            final Operation<Void> original) {
        this.skein$raidLock.lock();
        try {
            original.call(level, raider, wanderedOutOfRaid);
        } finally {
            this.skein$raidLock.unlock();
        }
    }

    @WrapMethod(method = "removeLeader")
    private void skein$lockRemoveLeader(
            final int wave,
            final Operation<Void> original) {
        this.skein$raidLock.lock();
        try {
            original.call(wave);
        } finally {
            this.skein$raidLock.unlock();
        }
    }

    @WrapMethod(method = "setLeader")
    private void skein$lockSetLeader(
            final int wave,
            final Raider raider,
            final Operation<Void> original) {
        this.skein$raidLock.lock();
        try {
            original.call(wave, raider);
        } finally {
            this.skein$raidLock.unlock();
        }
    }

    /**
     * The read also takes the lock, so it sees the leader either before or after a setLeader or
     * removeLeader running on another thread, never during it.
     */
    @WrapMethod(method = "getLeader")
    private Raider skein$lockGetLeader(
            final int wave,
            final Operation<Raider> original) {
        this.skein$raidLock.lock();
        try {
            return original.call(wave);
        } finally {
            this.skein$raidLock.unlock();
        }
    }

    @WrapMethod(method = "addHeroOfTheVillage")
    private void skein$lockAddHero(
            final Entity player,
            final Operation<Void> original) {
        this.skein$raidLock.lock();
        try {
            original.call(player);
        } finally {
            this.skein$raidLock.unlock();
        }
    }

    /**
     * This read runs under the lock, so it cannot overlap addWaveMob or removeFromRaid on another
     * thread.
     */
    @WrapMethod(method = "getHealthOfLivingRaiders")
    private float skein$lockHealthOfLivingRaiders(
            final Operation<Float> original) {
        this.skein$raidLock.lock();
        try {
            return original.call();
        } finally {
            this.skein$raidLock.unlock();
        }
    }
}
