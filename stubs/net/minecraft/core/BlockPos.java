// Stand-in for Minecraft's net.minecraft.core.BlockPos: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.core;

public class BlockPos {
}
