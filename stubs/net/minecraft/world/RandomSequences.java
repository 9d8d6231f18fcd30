// Stand-in for Minecraft's net.minecraft.world.RandomSequences: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world;

public class RandomSequences extends net.minecraft.world.level.saveddata.SavedData {
}
