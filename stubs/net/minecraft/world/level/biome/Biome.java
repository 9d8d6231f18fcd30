// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.biome;

public class Biome {
}
