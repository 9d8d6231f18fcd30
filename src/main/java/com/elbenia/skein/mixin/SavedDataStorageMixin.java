package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Serialises access to a {@code SavedDataStorage}, which holds one {@link SavedData} per type.
 * Covered are
 * <ul>
 *   <li>{@code computeIfAbsent} — a miss is read, the value constructed and written as one step;</li>
 *   <li>{@code get}, {@code set} — so they cannot interleave with that compound.</li>
 * </ul>
 *
 * <p>The lock is per storage instance.
 */
@HookFor({})
@Mixin(SavedDataStorage.class)
public abstract class SavedDataStorageMixin {

    // This is one monitor per storage instance. Monitors are reentrant, so a wrapped method
    // calling another wrapped one on the same thread cannot deadlock.
    @Unique
    private final Object skein$lock = new Object();

    @WrapMethod(method = "computeIfAbsent")
    private <T extends SavedData> T skein$computeIfAbsent(
            SavedDataType<T> type, Operation<T> original) {
        // The constructor of a missing SavedData runs while the lock is held, so a slow
        // construction blocks get and set on this storage.
        synchronized (skein$lock) { return original.call(type); }
    }

    @WrapMethod(method = "get")
    private <T extends SavedData> T skein$get(
            SavedDataType<T> type, Operation<T> original) {
        synchronized (skein$lock) { return original.call(type); }
    }

    @WrapMethod(method = "set")
    private <T extends SavedData> void skein$set(
            SavedDataType<T> type, T data, Operation<Void> original) {
        synchronized (skein$lock) { original.call(type, data); }
    }
}
