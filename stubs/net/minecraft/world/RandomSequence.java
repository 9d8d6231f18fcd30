// Stand-in for Minecraft's net.minecraft.world.RandomSequence: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world;

public class RandomSequence {
}
