// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/** The advancements one player has made, by name. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Set<String> done = new LinkedHashSet<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public boolean award(String advancement) {
        return done.add(advancement);
    }

    public boolean isDone(String advancement) {
        return done.contains(advancement);
    }
}
