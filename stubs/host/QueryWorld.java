// Stand-in world content for the entity query shortcuts and piston pushes: not the game's code. A row
// of shulkers, each with a snowball thrown at it and a primed TNT dropped on it, and a stack of
// primed TNT on a block that a piston pushes up.
package host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Settings (system properties): {@code skein.world.shulkers} shulkers in the row (default 8),
 * {@code skein.world.pistonTnt} primed TNT on the pushed block (default 300, more than a push needs
 * to be spread over the pool).
 */
public final class QueryWorld {
    private QueryWorld() {
    }

    static void build(ServerLevel level) {
        // High above the ground, out of reach of the rest of the world's content.
        targets(level, new BlockPos(-20, 200, 20), Integer.getInteger("skein.world.shulkers", 8));
        piston(level, new BlockPos(20, 200, -20), Integer.getInteger("skein.world.pistonTnt", 300));
    }

    /**
     * Shulkers two blocks apart along x from {@code at}; a snowball flies at each from five blocks
     * north and a primed TNT falls on each from three blocks up. Returns the snowballs and the TNT.
     */
    public static List<Entity> targets(ServerLevel level, BlockPos at, int count) {
        List<Entity> thrown = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double x = at.getX() + 2 * i + 0.5, y = at.getY(), z = at.getZ() + 0.5;
            add(level, EntityType.SHULKER.create(level, EntitySpawnReason.COMMAND), x, y, z);
            Entity snowball = add(level, EntityType.SNOWBALL.create(level, EntitySpawnReason.COMMAND), x, y + 0.5, z - 5);
            snowball.setDeltaMovement(new Vec3(0.0, 0.0, 1.0));
            thrown.add(snowball);
            thrown.add(add(level, lit(level), x, y + 3, z));
        }
        return thrown;
    }

    /**
     * A block at {@code at} that a piston pushes up by one block over the next two ticks, with
     * {@code count} primed TNT standing on it. Returns the TNT.
     */
    public static List<Entity> piston(ServerLevel level, BlockPos at, int count) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        level.setBlock(at, stone, 0);
        level.getChunkAt(at).addAndRegisterBlockEntity(new PistonMovingBlockEntity(at, stone),
                moving -> PistonMovingBlockEntity.tick(level, at, stone, moving));
        List<Entity> stack = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            stack.add(add(level, lit(level), at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5));
        }
        return stack;
    }

    /** Primed TNT whose fuse outlasts any run. */
    private static PrimedTnt lit(ServerLevel level) {
        PrimedTnt tnt = EntityType.TNT.create(level, EntitySpawnReason.COMMAND);
        tnt.setFuse(Integer.MAX_VALUE);
        return tnt;
    }

    private static Entity add(ServerLevel level, Entity entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }
}
