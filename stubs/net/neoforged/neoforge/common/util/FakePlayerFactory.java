// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayerFactory: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** One fake player per level and profile, made on first use. */
public class FakePlayerFactory {
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new HashMap<>();

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(profile, p -> new FakePlayer(level, p));
    }

    /** Forgets the level's fake players. */
    public static void unloadLevel(ServerLevel level) {
        PLAYERS.remove(level);
    }
}
