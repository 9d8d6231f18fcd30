// Stand-in for Minecraft's net.minecraft.world.level.redstone.Orientation: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.redstone;

/** The direction a neighbour update travels in; Skein only names the type. */
public final class Orientation {
}
