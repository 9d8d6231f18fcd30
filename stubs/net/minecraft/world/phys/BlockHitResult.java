// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** A hit on a block. */
public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;

    public BlockHitResult(Vec3 location, BlockPos blockPos) {
        super(location);
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
