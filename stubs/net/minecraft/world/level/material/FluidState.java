// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.material;

public class FluidState {
}
