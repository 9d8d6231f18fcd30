/*
 * Holds CreateCompat.LOCK across Create's torque-network lookup and its per-world load and unload
 * hooks. These calls therefore never overlap on different threads. They also exclude the rotation,
 * redstone-link and tick-cache wrappers that share the lock.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.elbenia.skein.core.CreateCompat;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Wraps Create's {@code TorquePropagator} entry points under {@link CreateCompat#LOCK}.
 */
@Pseudo
@HookFor({Hooks.Feature.BLOCK_ENTITIES, Hooks.Feature.ENTITIES})
@Mixin(targets = "com.simibubi.create.content.kinetics.TorquePropagator", remap = false)
public abstract class CreateTorquePropagatorMixin {

    @WrapMethod(method = "getOrCreateNetworkFor")
    private KineticNetwork skein$getOrCreateNetworkFor(@Coerce Object be,
                                                       Operation<KineticNetwork> original) {
        // Two concurrent requests for a network run one after the other rather than interleaving
        // inside the original's body.
        synchronized (CreateCompat.LOCK) {
            return original.call(be);
        }
    }

    @WrapMethod(method = "onLoadWorld")
    private void skein$onLoadWorld(LevelAccessor level, Operation<Void> original) {
        // Load and unload share the lock with the network lookup, so neither can run while a
        // lookup is in progress on another thread.
        synchronized (CreateCompat.LOCK) {
            original.call(level);
        }
    }

    @WrapMethod(method = "onUnloadWorld")
    private void skein$onUnloadWorld(LevelAccessor level, Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(level);
        }
    }
}
