package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.DeferredWork;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TickContext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A pearl landing whose owner is in another level while the dimension phase is active, or any
 * landing while work is being deferred, runs later: past the barrier, or else as parked work.
 * The thrower's ticket renewal is handled to match.
 */
@HookFor({Hooks.Feature.DIMENSIONS, Hooks.Feature.IN_LEVEL})
@Mixin(ThrownEnderpearl.class)
public abstract class ThrownEnderpearlMixin {

    // Set once a landing has been handed off. Nothing here clears it.
    @Unique private boolean skein$landing;

    @WrapMethod(method = "onHit")
    private void skein$landWithNothingElseRunning(HitResult hitResult, Operation<Void> original) {
        ThrownEnderpearl pearl = (ThrownEnderpearl) (Object) this;
        Entity thrower = pearl.getOwner();
        // A pearl without an owner always lands at once.
        if (thrower != null) {
            Level pearlLevel = pearl.level();
            // A thrower in another level only counts while the dimension phase is active.
            boolean crossLevel = thrower.level() != pearlLevel && DimensionTicker.phaseActive();
            if (crossLevel || TickContext.deferring()) {
                // land later at the position the pearl hit, unless it was removed meanwhile
                Vec3 landed = pearl.position();
                Runnable landing = () -> {
                    if (!pearl.isRemoved()) {
                        pearl.setPos(landed);
                        original.call(hitResult);
                    }
                };
                // The barrier is tried first and parking second. If neither takes the landing, it
                // falls through and lands now.
                if (DimensionTicker.deferPastBarrier(landing) || DeferredWork.park(landing)) {
                    skein$landing = true;
                    return;
                }
            }
        }
        original.call(hitResult);
    }

    // a pearl with a deferred landing keeps the full ticket timeout; a renewal for a thrower in
    // another level runs past the barrier
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;registerAndUpdateEnderPearlTicket(Lnet/minecraft/world/entity/projectile/throwableitemprojectile/ThrownEnderpearl;)J"))
    private long skein$renewForThrower(ServerPlayer thrower, ThrownEnderpearl pearl,
            Operation<Long> original) {
        // After a deferred landing, vanilla's renewal is skipped and the full timeout is reported.
        if (skein$landing) return TicketType.ENDER_PEARL.timeout();
        if (thrower.level() != pearl.level()
                && DimensionTicker.deferPastBarrier(() -> original.call(thrower, pearl))) {
            // While the real renewal waits past the barrier, one tick less than the full timeout
            // is reported.
            return TicketType.ENDER_PEARL.timeout() - 1L;
        }
        return original.call(thrower, pearl);
    }
}
