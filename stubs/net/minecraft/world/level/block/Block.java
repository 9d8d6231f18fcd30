// Stand-in for Minecraft's net.minecraft.world.level.block.Block: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Block extends BlockBehaviour {
    /** While non-null, dropped items are collected here instead of being added to the level. */
    public static List<ItemEntity> capturedDrops;

    private final BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        this.defaultBlockState = new BlockState(this);
    }

    public final BlockState defaultBlockState() {
        return this.defaultBlockState;
    }

    public static void beginCapturingDrops() {
        capturedDrops = new ArrayList<>();
    }

    /** Ends the capture and hands over what was collected. */
    public static List<ItemEntity> stopCapturingDrops() {
        List<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        return drops;
    }

    /** Drops the stack as an item entity at the centre of the block. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        popResource(level, () -> new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack), stack);
    }

    private static void popResource(Level level, Supplier<ItemEntity> itemEntity, ItemStack stack) {
        if (level.isClientSide() || level.restoringBlockSnapshots) {
            return;
        }
        ItemEntity item = itemEntity.get();
        if (capturedDrops != null) {
            capturedDrops.add(item);
        } else {
            level.addFreshEntity(item);
        }
    }

    /** Experience from breaking the block; no orbs exist in this stand-in, so nothing spawns. */
    protected void popExperience(ServerLevel level, BlockPos pos, int amount) {
        if (amount <= 0 || level.restoringBlockSnapshots) {
            return;
        }
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
    }

    /** Called after an explosion turned this block to air. */
    public void wasExploded(ServerLevel level, BlockPos pos, Explosion explosion) {
    }

    /** After a fall the entity stops moving vertically. */
    public void updateEntityAfterFallOn(BlockGetter level, Entity entity) {
        Vec3 motion = entity.getDeltaMovement();
        entity.setDeltaMovement(new Vec3(motion.x, 0.0, motion.z));
    }

    /** The strongest signal any of the six neighbours sends towards pos. */
    static int bestNeighborSignal(Level level, BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            best = Math.max(best, level.getBlockState(neighbor).getSignal(level, neighbor, direction));
        }
        return best;
    }

    @Override
    public String toString() {
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
