// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world;

/** How hard the game is at a place: the base difficulty raised by time spent there. */
public record DifficultyInstance(float effectiveDifficulty) {
}
