// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayer: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** A player that mods act through; no one is connected behind it. */
public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }
}
