/*
 * Lets AlternateCurrentCompat reach the server's storage access by casting the MinecraftServer to
 * StorageAccess, which this mixin makes the server implement.
 */
package com.elbenia.skein.mixin.compat;

import com.elbenia.skein.core.AlternateCurrentCompat;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the server's {@code storageSource} to {@link AlternateCurrentCompat}. */
@Mixin(MinecraftServer.class)
public interface AlternateCurrentServerAccessor extends AlternateCurrentCompat.StorageAccess {
    /**
     * Mixin generates the getter body, returning the field's current value.
     */
    @Override
    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess skein$storageSource();
}
