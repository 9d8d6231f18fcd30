// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelChunkTicks;

/** A loaded chunk of a level: blocks, block entities and the chunk's scheduled ticks. */
public class LevelChunk extends ChunkAccess {
    final Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, Object> gameEventListeners = new HashMap<>();
    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return this.level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection section = this.getSectionAt(pos.getY());
        // Heights outside the column give void air here; Minecraft's LevelChunk gives plain air.
        return section == null ? net.minecraft.world.level.block.Blocks.VOID_AIR.defaultBlockState()
                : section.getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return this.getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        synchronized (this.blockEntities) {
            return this.blockEntities.get(pos);
        }
    }

    /** Sets a block and returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        LevelChunkSection section = this.getSectionAt(pos.getY());
        if (section == null) {
            return null;
        }
        BlockState old = section.setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old == state) {
            return null;
        }
        // Flags are ignored, and unlike Minecraft no heightmap, light, onPlace or onRemove update
        // runs and no block entity is made for the new block.
        this.markUnsaved();
        // While snapshots are captured, a replaced block keeps its block entity so a restore
        // finds it again.
        boolean capturing = this.level.captureBlockSnapshots;
        if (!capturing && old.getBlock() != state.getBlock()) {
            this.removeBlockEntity(pos);
        }
        return old;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity old;
        synchronized (this.blockEntities) {
            // Neither this nor removeBlockEntity marks the replaced block entity removed, and the
            // new one is not checked against the block at its position, unlike Minecraft, which
            // does both.
            old = this.blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        }
        if (this.level instanceof ServerLevel serverLevel) {
            if (old != null && old != blockEntity) {
                this.removeGameEventListener(old, serverLevel);
            }
            this.addGameEventListener(blockEntity, serverLevel);
        }
        this.markUnsaved();
    }

    /** Sets the block entity and has the level tick it with ticker, through a rebindable wrapper. */
    public <T extends BlockEntity> void addAndRegisterBlockEntity(T blockEntity, Consumer<T> ticker) {
        blockEntity.setLevel(this.level);
        this.setBlockEntity(blockEntity);
        // Each call adds a fresh wrapper and none is kept for rebinding; Minecraft keeps one per
        // position, rebinds it, and gets the ticker from the block.
        this.level.addBlockEntityTicker(new RebindableTickingBlockEntityWrapper(new BoundTickingBlockEntity<>(blockEntity, ticker)));
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old;
        synchronized (this.blockEntities) {
            old = this.blockEntities.remove(pos);
        }
        if (old != null && this.level instanceof ServerLevel serverLevel) {
            this.removeGameEventListener(old, serverLevel);
        }
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return this.blockEntities;
    }

    /** Registers the game-event listener the block entity's block offers, if any. */
    private <T extends BlockEntity> void addGameEventListener(T blockEntity, ServerLevel level) {
        if (blockEntity.getBlockState().getBlock() instanceof EntityBlock block) {
            Object listener = block.getListener(level, blockEntity);
            if (listener != null) {
                synchronized (this.gameEventListeners) {
                    this.gameEventListeners.put(blockEntity.getBlockPos(), listener);
                }
            }
        }
    }

    private <T extends BlockEntity> void removeGameEventListener(T blockEntity, ServerLevel level) {
        synchronized (this.gameEventListeners) {
            this.gameEventListeners.remove(blockEntity.getBlockPos());
        }
    }

    /** The game-event listeners registered by this chunk's block entities, by position. */
    public Map<BlockPos, Object> getGameEventListeners() {
        return this.gameEventListeners;
    }

    public LevelChunkTicks<Block> getBlockTicks() {
        return this.blockTicks;
    }

    public LevelChunkTicks<Fluid> getFluidTicks() {
        return this.fluidTicks;
    }

    /** Ticks one block entity with its ticker until the block entity is removed. */
    static class BoundTickingBlockEntity<T extends BlockEntity> implements TickingBlockEntity {
        private final T blockEntity;
        private final Consumer<T> ticker;

        BoundTickingBlockEntity(T blockEntity, Consumer<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        @Override
        public void tick() {
            // Only removal is checked; Minecraft also skips a block entity whose type does not fit
            // the block at its position.
            if (!this.blockEntity.isRemoved()) {
                this.ticker.accept(this.blockEntity);
            }
        }

        @Override
        public boolean isRemoved() {
            return this.blockEntity.isRemoved();
        }

        @Override
        public BlockPos getPos() {
            return this.blockEntity.getBlockPos();
        }

        @Override
        public String toString() {
            return "Ticking " + this.blockEntity;
        }
    }

    /** Wraps a block entity's ticker so the chunk can swap it when the block entity is replaced. */
    public static class RebindableTickingBlockEntityWrapper implements TickingBlockEntity {
        private TickingBlockEntity ticker;

        public RebindableTickingBlockEntityWrapper(TickingBlockEntity ticker) {
            this.ticker = ticker;
        }

        public void rebind(TickingBlockEntity ticker) {
            this.ticker = ticker;
        }

        @Override
        public void tick() {
            this.ticker.tick();
        }

        @Override
        public boolean isRemoved() {
            return this.ticker.isRemoved();
        }

        @Override
        public BlockPos getPos() {
            return this.ticker.getPos();
        }

        @Override
        public String toString() {
            return this.ticker + " <wrapped>";
        }
    }
}
