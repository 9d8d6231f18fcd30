// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonMovingBlockEntity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A block pushed out of a piston: over two ticks it slides one block up from its place, and each
 * tick moves the entities in the space it sweeps by as far as it moved.
 */
public class PistonMovingBlockEntity extends BlockEntity {
    private float progress;

    public PistonMovingBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityTypes.PISTON, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, PistonMovingBlockEntity blockEntity) {
        if (blockEntity.progress >= 1.0f) {
            blockEntity.setRemoved();
            return;
        }
        float next = Math.min(1.0f, blockEntity.progress + 0.5f);
        moveCollidedEntities(level, pos, next, blockEntity);
        blockEntity.progress = next;
    }

    private static void moveCollidedEntities(Level level, BlockPos pos, float nextProgress, PistonMovingBlockEntity blockEntity) {
        double step = nextProgress - blockEntity.progress;
        double from = pos.getY() + blockEntity.progress;
        AABB swept = new AABB(pos.getX(), from, pos.getZ(), pos.getX() + 1, from + 1 + step, pos.getZ() + 1);
        for (Entity entity : level.getEntities(null, swept)) {
            entity.move(new Vec3(0.0, step, 0.0));
        }
    }
}
