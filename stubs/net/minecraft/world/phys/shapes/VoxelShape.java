// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
