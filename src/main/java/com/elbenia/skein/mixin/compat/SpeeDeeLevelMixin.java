/*
 * Adds one final SpeeDeeCache field to each Level, built when the level is constructed, and hands
 * it out through the LevelAccess interface.
 */
package com.elbenia.skein.mixin.compat;

import com.elbenia.skein.core.SpeeDeeCache;
import com.elbenia.skein.core.SpeeDeeCompat;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives every {@link Level} its own {@link SpeeDeeCache}, built from {@link SpeeDeeCompat#newCache}.
 */
@Mixin(Level.class)
public abstract class SpeeDeeLevelMixin implements SpeeDeeCompat.LevelAccess {

    /**
     * The field initialiser runs with Level's constructors, and SpeeDeeCompat::newCache is passed
     * to the cache as its factory.
     */
    @Unique
    private final SpeeDeeCache skein$speedeeCaches = new SpeeDeeCache(SpeeDeeCompat::newCache);

    @Override
    public SpeeDeeCache skein$speedeeCaches() {
        // Returns the same instance on every call for the life of the level.
        return skein$speedeeCaches;
    }
}
