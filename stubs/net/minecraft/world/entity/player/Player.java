// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.player;

public class Player extends net.minecraft.world.entity.LivingEntity {
}
