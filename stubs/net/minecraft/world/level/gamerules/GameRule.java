// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.gamerules;

/** A named game rule and its default value. */
public record GameRule<T>(String id, T defaultValue) {
}
