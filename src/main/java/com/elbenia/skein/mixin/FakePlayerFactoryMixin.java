/*
 * Runs FakePlayerFactory's get and unloadLevel under one shared static lock, so a fake-player
 * lookup cannot interleave with a level unload.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.authlib.GameProfile;
import com.elbenia.skein.core.HookFor;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@HookFor({})
@Mixin(value = FakePlayerFactory.class, remap = false)
public abstract class FakePlayerFactoryMixin {
    // Keeps get and unloadLevel from running concurrently.
    @Unique
    private static final Object SKEIN_LOCK = new Object();

    @WrapMethod(method = "get")
    private static FakePlayer skein$get(ServerLevel level, GameProfile profile, Operation<FakePlayer> original) {
        // Both wrappers hold the same monitor for the whole original call. At most one get or
        // unloadLevel runs at a time, across every level.
        synchronized (SKEIN_LOCK) {
            return original.call(level, profile);
        }
    }

    @WrapMethod(method = "unloadLevel")
    private static void skein$unloadLevel(ServerLevel level, Operation<Void> original) {
        synchronized (SKEIN_LOCK) {
            original.call(level);
        }
    }

}
