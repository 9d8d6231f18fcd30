// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A player, known by its profile. */
public class Player extends net.minecraft.world.entity.LivingEntity {
    private final GameProfile gameProfile;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
