/*
 * Wraps four ServerLevel capability-listener methods so each runs its whole body while holding one
 * lock object owned by that level. Registration, both invalidation overloads and reference cleanup
 * therefore never run at the same time on one level, while separate levels do not block each
 * other.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.capabilities.ICapabilityInvalidationListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Serialize the level's global capability-listener side table. */
@HookFor({})
@Mixin(value = ServerLevel.class, remap = false)
public abstract class CapabilityListenerMixin {

    /** One level-wide lock around the capability listener methods. */
    @Unique
    private final Object skein$capabilityLock = new Object();

    // Invalidation by position shares the lock with registration, so a listener cannot be added
    // halfway through an invalidation.
    @WrapMethod(method = "invalidateCapabilities(Lnet/minecraft/core/BlockPos;)V")
    private void skein$invalidateAt(BlockPos pos, Operation<Void> original) {
        synchronized (skein$capabilityLock) {
            original.call(pos);
        }
    }

    // The chunk overload takes the same lock, not a separate one.
    @WrapMethod(method = "invalidateCapabilities(Lnet/minecraft/world/level/ChunkPos;)V")
    private void skein$invalidateChunk(ChunkPos pos, Operation<Void> original) {
        synchronized (skein$capabilityLock) {
            original.call(pos);
        }
    }

    @WrapMethod(method = "registerCapabilityListener")
    private void skein$register(BlockPos pos, ICapabilityInvalidationListener listener, Operation<Void> original) {
        synchronized (skein$capabilityLock) {
            original.call(pos, listener);
        }
    }

    // Cleanup also holds the lock, so references are not removed while a listener is being
    // registered or notified.
    @WrapMethod(method = "cleanCapabilityListenerReferences")
    private void skein$clean(Operation<Void> original) {
        synchronized (skein$capabilityLock) {
            original.call();
        }
    }
}
