package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Serialises access to Minecraft's per-dimension SavedData storage. {@code computeIfAbsent},
 * {@code get} and {@code set} on DimensionDataStorage all run under one shared lock, so
 * concurrent callers can't race each other on the storage's cache.
 *
 * <p>{@code @WrapMethod} wraps the whole call, so anything else injected into these methods
 * also runs inside the lock.
 */
@HookFor({})
@Mixin(DimensionDataStorage.class)
public abstract class DimensionDataStorageMixin {

    // Each DimensionDataStorage instance gets its own lock, so storages for different dimensions
    // never block each other. A private monitor is used instead of this, so outside code that
    // synchronizes on the storage cannot contend with it.
    @Unique private final Object skein$lock = new Object();

    @WrapMethod(method = "computeIfAbsent")
    private <T extends SavedData> T skein$computeIfAbsent(SavedDataType<T> type, Operation<T> original) {
        // Java monitors are reentrant, so a nested call to another wrapped method on the same
        // storage proceeds without deadlocking.
        synchronized (this.skein$lock) {
            return original.call(type);
        }
    }

    @WrapMethod(method = "get")
    private <T extends SavedData> T skein$get(SavedDataType<T> type, Operation<T> original) {
        synchronized (this.skein$lock) {
            return original.call(type);
        }
    }

    @WrapMethod(method = "set")
    private <T extends SavedData> void skein$set(SavedDataType<T> type, T data, Operation<Void> original) {
        synchronized (this.skein$lock) {
            original.call(type, data);
        }
    }
}
