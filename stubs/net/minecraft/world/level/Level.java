// Stand-in for Minecraft's net.minecraft.world.level.Level: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import com.elbenia.speedeeentity.ofem.OFEMUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.redstone.CollectingNeighborUpdater;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.util.BlockSnapshot;

/**
 * A dimension's blocks, block entities and entities. Blocks live in the chunks of the chunk source;
 * the subclass supplies the chunk source, the entity lookup and entity adding.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    /** Neighbour updates chained from one change stop after this many. */
    public static final int DEFAULT_MAX_CHAINED_NEIGHBOR_UPDATES = 1_000_000;
    private static final int WORLD_BORDER = 30_000_000;
    private static final int MAX_WORLD_Y = 20_000_000;

    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");

    protected final CollectingNeighborUpdater neighborUpdater;
    public final RandomSource random;
    private final Thread thread;

    /** State of the block-placement snapshot capture (NeoForge). */
    public boolean captureBlockSnapshots;
    public boolean restoringBlockSnapshots;
    public ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();

    /** Seed of the cheap generator behind getBlockRandomPos. */
    protected int randValue;

    protected final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionTypeRegistration;
    private final boolean isClientSide;
    private final boolean isDebug;
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem();

    protected final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();
    private final List<TickingBlockEntity> pendingBlockEntityTickers = new ArrayList<>();
    private boolean tickingBlockEntities;
    private long subTickCount;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
            Holder<DimensionType> dimensionTypeRegistration, boolean isClientSide, boolean isDebug,
            long biomeZoomSeed, int maxChainedNeighborUpdates) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.dimensionTypeRegistration = dimensionTypeRegistration;
        this.isClientSide = isClientSide;
        this.isDebug = isDebug;
        this.thread = Thread.currentThread();
        // Seeded from the zoom seed and the dimension name, so a world built twice draws the same.
        this.random = RandomSource.create(biomeZoomSeed ^ dimension.identifier().toString().hashCode());
        this.randValue = this.random.nextInt();
        this.neighborUpdater = new CollectingNeighborUpdater(this, maxChainedNeighborUpdates);
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace(path));
    }

    // ---- supplied by the subclass ----

    public abstract ChunkSource getChunkSource();

    public abstract LevelEntityGetter<Entity> getEntities();

    public abstract boolean addFreshEntity(Entity entity);

    // ---- identity and clocks ----

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public boolean isClientSide() {
        return this.isClientSide;
    }

    public boolean isDebug() {
        return this.isDebug;
    }

    public RandomSource getRandom() {
        return this.random;
    }

    public long getGameTime() {
        return this.levelData.getGameTime();
    }

    public long nextSubTickCount() {
        return this.subTickCount++;
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return this.environmentAttributes;
    }

    @Override
    public int getMinY() {
        return this.dimensionTypeRegistration.value().minY();
    }

    @Override
    public int getHeight() {
        return this.dimensionTypeRegistration.value().height();
    }

    // ---- bounds and chunks ----

    private static boolean insideBorder(BlockPos pos) {
        return pos.getX() >= -WORLD_BORDER && pos.getZ() >= -WORLD_BORDER
                && pos.getX() < WORLD_BORDER && pos.getZ() < WORLD_BORDER;
    }

    /** Inside the border and inside the build height. */
    public boolean isInValidBounds(BlockPos pos) {
        return !this.isOutsideBuildHeight(pos.getY()) && insideBorder(pos);
    }

    /** Inside the border, at any height a position can sensibly take. */
    public boolean isInWorldBounds(BlockPos pos) {
        return insideBorder(pos) && pos.getY() >= -MAX_WORLD_Y && pos.getY() < MAX_WORLD_Y;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return (LevelChunk) this.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return this.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return this.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (!this.isInValidBounds(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        return this.getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (!this.isInValidBounds(pos)) {
            return Fluids.EMPTY.defaultFluidState();
        }
        return this.getChunkAt(pos).getFluidState(pos);
    }

    /** Block entities are handed out only to the level's own thread. */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (!this.isInValidBounds(pos)) {
            return null;
        }
        if (!this.isClientSide && Thread.currentThread() != this.thread) {
            return null;
        }
        return this.getChunkAt(pos).getBlockEntity(pos);
    }

    /** Same as getBlockEntity; Lithium adds it to Level in a real server. */
    public BlockEntity lithium$getLoadedExistingBlockEntity(BlockPos pos) {
        if (!this.isClientSide && Thread.currentThread() != this.thread) {
            return null;
        }
        return this.hasChunkAt(pos) ? this.getChunkAt(pos).getBlockEntity(pos) : null;
    }

    /** SpeeDeeEntity adds this in a real server: the level's tick cache; only that mod calls it. */
    public Object speedee$tickCache() {
        return OFEMUtil.tickCache(this);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return this.setBlock(pos, state, flags, 512);
    }

    /** Sets the block; while snapshots are captured, the old block is recorded first. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!this.isInValidBounds(pos)) {
            return false;
        }
        LevelChunk chunk = this.getChunkAt(pos);
        if (this.captureBlockSnapshots && !this.isClientSide) {
            this.capturedBlockSnapshots.add(new BlockSnapshot(this, pos.immutable(), chunk.getBlockState(pos), flags));
        }
        return chunk.setBlockState(pos, state, flags) != null;
    }

    /** Passes a shape change of a neighbour on through the level's neighbour updater. */
    public void neighborShapeChanged(Direction direction, BlockPos pos, BlockPos neighborPos, BlockState neighborState,
            int flags, int recursionLeft) {
        this.neighborUpdater.shapeUpdate(direction, neighborState, pos, neighborPos, flags, recursionLeft);
    }

    /** A pseudo-random position in the 16-wide box at x, y, z; mask bounds the y offset. */
    public BlockPos getBlockRandomPos(int x, int y, int z, int yMask) {
        this.randValue = this.randValue * 1664525 + 1013904223;
        int bits = this.randValue >>> 4;
        return new BlockPos(x + (bits & 15), y + (bits >> 16 & yMask), z + (bits >> 8 & 15));
    }

    // ---- block entities ----

    public void addBlockEntityTicker(TickingBlockEntity ticker) {
        (this.tickingBlockEntities ? this.pendingBlockEntityTickers : this.blockEntityTickers).add(ticker);
    }

    public void addFreshBlockEntities(Collection<BlockEntity> blockEntities) {
        for (BlockEntity blockEntity : blockEntities) {
            blockEntity.setLevel(this);
            this.getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
        }
    }

    /** Ticks every registered ticker once, dropping the removed ones; tickers added meanwhile wait. */
    public void tickBlockEntities() {
        this.tickingBlockEntities = true;
        if (!this.pendingBlockEntityTickers.isEmpty()) {
            this.blockEntityTickers.addAll(this.pendingBlockEntityTickers);
            this.pendingBlockEntityTickers.clear();
        }
        Iterator<TickingBlockEntity> tickers = this.blockEntityTickers.iterator();
        while (tickers.hasNext()) {
            TickingBlockEntity ticker = tickers.next();
            if (ticker.isRemoved()) {
                tickers.remove();
            } else {
                ticker.tick();
            }
        }
        this.tickingBlockEntities = false;
    }

    // ---- entities ----

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        this.getEntities().get(box, entity -> {
            if (entity != except && predicate.test(entity)) {
                found.add(entity);
            }
        });
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return this.getEntities(except, box, entity -> true);
    }

    /** The boxes of the entities near the box that the entity collides with. */
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (Entity other : this.getEntities(entity, box.inflate(1.0E-7),
                other -> entity == null || entity.canCollideWith(other))) {
            shapes.add(new VoxelShape(other.getBoundingBox()));
        }
        return shapes;
    }

    @Override
    public void close() {
        this.blockEntityTickers.clear();
        this.pendingBlockEntityTickers.clear();
    }
}
