// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.gamerules;

public class GameRules {
}
