// Stand-in for Minecraft's net.minecraft.world.InteractionResult: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world;

/** The outcome of using something; Skein only names the type. */
public interface InteractionResult {
}
