// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
}
