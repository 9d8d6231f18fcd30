/*
 * Wraps seven methods of Create's redstone-link network handler so that each original body runs
 * only while holding CreateCompat.LOCK, the same monitor the rotation, torque and tick-cache
 * wrappers use. Each wrapper takes the lock, calls the original with the arguments unchanged and
 * hands back its result. The monitor is released whether the original returns or throws. Java
 * monitors are reentrant, so a wrapped method that calls another wrapped Create method on the same
 * thread re-enters the lock instead of blocking.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.CreateCompat;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Serialises every entry point of Create's {@code RedstoneLinkNetworkHandler} under
 * {@link CreateCompat#LOCK}; {@code @Pseudo} keeps this a no-op when Create is absent.
 */
@Pseudo
@HookFor({Hooks.Feature.BLOCK_ENTITIES, Hooks.Feature.ENTITIES})
@Mixin(targets = "com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler", remap = false)
public abstract class CreateRedstoneLinkMixin {

    @WrapMethod(method = "onLoadWorld")
    private void skein$onLoadWorld(LevelAccessor level, Operation<Void> original) {
        // Load and unload take the same lock as the network methods, so they cannot overlap an
        // add, remove, update or lookup running on another thread.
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

    // @Coerce routes the Create-typed parameter through Object -- the body still
    // forwards the real object straight through.
    @WrapMethod(method = "getNetworkOf")
    private Set<?> skein$getNetworkOf(LevelAccessor level, @Coerce Object actor,
                                      Operation<Set<?>> original) {
        // The set is returned after the monitor is released, so any later iteration by the caller
        // happens outside this lock.
        synchronized (CreateCompat.LOCK) {
            return original.call(level, actor);
        }
    }

    @WrapMethod(method = "addToNetwork")
    private void skein$addToNetwork(LevelAccessor level, @Coerce Object actor,
                                    Operation<Void> original) {
        // Add, remove and update each run whole under the lock, so two changes from different
        // threads happen one after the other.
        synchronized (CreateCompat.LOCK) {
            original.call(level, actor);
        }
    }

    @WrapMethod(method = "removeFromNetwork")
    private void skein$removeFromNetwork(LevelAccessor level, @Coerce Object actor,
                                         Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(level, actor);
        }
    }

    @WrapMethod(method = "updateNetworkOf")
    private void skein$updateNetworkOf(LevelAccessor level, @Coerce Object actor,
                                       Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(level, actor);
        }
    }

    @WrapMethod(method = "networksIn")
    private Map<?, ?> skein$networksIn(LevelAccessor level, Operation<Map<?, ?>> original) {
        // As with getNetworkOf, the map leaves the locked region as soon as it is returned.
        synchronized (CreateCompat.LOCK) {
            return original.call(level);
        }
    }
}
