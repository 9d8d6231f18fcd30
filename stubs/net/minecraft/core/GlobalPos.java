// Stand-in for Minecraft's net.minecraft.core.GlobalPos: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.core;

public record GlobalPos(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos pos) {
}
