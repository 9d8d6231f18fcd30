// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A collision shape, here a single box. */
public class VoxelShape {
    private final AABB bounds;

    public VoxelShape(AABB bounds) {
        this.bounds = bounds;
    }

    public AABB bounds() {
        return bounds;
    }
}
