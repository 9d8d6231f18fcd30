// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import alternate.current.wire.WireHandler;
import net.minecraft.CrashReport;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathTypeCache;
import net.minecraft.world.level.redstone.CollectingNeighborUpdater;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;
import net.neoforged.neoforge.capabilities.ICapabilityInvalidationListener;

/**
 * A dimension on the server. Each tick runs the due scheduled block and fluid ticks, the queued
 * block events, the chunk source (random ticks, spawning, tracking, saving), the entities and the
 * block entities.
 */
public class ServerLevel extends Level {
    /** At most this many scheduled ticks of each kind run per game tick. */
    private static final int MAX_SCHEDULED_TICKS = 65536;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final PersistentEntitySectionManager<Entity> entityManager = new PersistentEntitySectionManager<>(this::removeEntityFromTicking);
    private final EntityTickList entityTickList = new EntityTickList();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private final GameRules gameRules = new GameRules();
    private final StructureManager structureManager = new StructureManager();
    private final PathTypeCache pathTypeCache = new PathTypeCache();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Queue<BlockEventData> blockEvents = new ArrayDeque<>();
    private final Map<BlockPos, List<ICapabilityInvalidationListener>> capabilityListeners = new HashMap<>();
    private long blockEventsRun;
    private long gameEventsHeard;

    public ServerLevel(MinecraftServer server, WritableLevelData levelData, ResourceKey<Level> dimension,
            RegistryAccess registryAccess, Holder<DimensionType> dimensionType, ChunkGenerator generator, long seed) {
        super(levelData, dimension, registryAccess, dimensionType, false, false, seed, DEFAULT_MAX_CHAINED_NEIGHBOR_UPDATES);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return this.chunkSource;
    }

    @Override
    public LevelEntityGetter<Entity> getEntities() {
        return this.entityManager.getEntityGetter();
    }

    public Iterable<Entity> getAllEntities() {
        return this.getEntities().getAll();
    }

    public List<ServerPlayer> players() {
        return this.players;
    }

    public GameRules getGameRules() {
        return this.gameRules;
    }

    public StructureManager structureManager() {
        return this.structureManager;
    }

    public PathTypeCache getPathTypeCache() {
        return this.pathTypeCache;
    }

    public DimensionDataStorage getDataStorage() {
        return this.dataStorage;
    }

    public LevelTicks<Block> getBlockTicks() {
        return this.blockTicks;
    }

    public LevelTicks<Fluid> getFluidTicks() {
        return this.fluidTicks;
    }

    /** Schedules a tick of the block at pos, delay game ticks from now. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        this.blockTicks.schedule(new ScheduledTick<>(block, pos, this.getGameTime() + delay, TickPriority.NORMAL, this.nextSubTickCount()));
    }

    /** Schedules a tick of the fluid at pos, delay game ticks from now. */
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        this.fluidTicks.schedule(new ScheduledTick<>(fluid, pos, this.getGameTime() + delay, TickPriority.NORMAL, this.nextSubTickCount()));
    }

    public void tick(BooleanSupplier haveTime) {
        long time = this.levelData.getGameTime() + 1L;
        this.levelData.setGameTime(time);
        // Day time advances on every tick here; the game advances it only while the daylight-cycle
        // game rule is on.
        this.levelData.setDayTime(this.levelData.getDayTime() + 1L);
        this.blockTicks.tick(time, MAX_SCHEDULED_TICKS, this::tickBlock);
        this.fluidTicks.tick(time, MAX_SCHEDULED_TICKS, this::tickFluid);
        this.runBlockEvents();
        this.chunkSource.tick(haveTime, true);
        // Every listed entity is ticked wherever it stands; the game ticks only those in
        // entity-ticking chunks.
        this.entityTickList.forEach(entity -> {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                this.tickNonPassenger(entity);
            }
        });
        this.tickBlockEntities();
    }

    private void tickBlock(BlockPos pos, Block block) {
        BlockState state = this.getBlockState(pos);
        if (state.getBlock() == block) {
            state.tick(this, pos, this.random);
        }
    }

    /** Fluids of this stand-in have no scheduled behaviour; the tick is only consumed. */
    private void tickFluid(BlockPos pos, Fluid fluid) {
    }

    private void tickNonPassenger(Entity entity) {
        entity.tick();
        for (Entity passenger : entity.getPassengers()) {
            // Passengers get a plain tick here; the game gives them a riding tick instead.
            this.tickNonPassenger(passenger);
        }
    }

    private void removeEntityFromTicking(Entity entity) {
        this.entityTickList.remove(entity);
        this.chunkSource.removeEntity(entity);
        if (entity instanceof ServerPlayer player) {
            this.players.remove(player);
        }
    }

    /** Random-ticks randomTickSpeed positions in each section that holds randomly ticking blocks. */
    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        // Only random ticks happen here; the game's chunk tick also handles lightning, snow and
        // ice.
        if (randomTickSpeed <= 0) {
            return;
        }
        ChunkPos pos = chunk.getPos();
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (!section.isRandomlyTicking()) {
                continue;
            }
            int minY = chunk.getMinY() + i * 16;
            for (int n = 0; n < randomTickSpeed; n++) {
                BlockPos at = this.getBlockRandomPos(minX, minY, minZ, 15);
                BlockState blockState = section.getBlockState(at.getX(), at.getY(), at.getZ());
                if (blockState.isRandomlyTicking()) {
                    blockState.randomTick(this, at, this.random);
                }
                FluidState fluidState = blockState.getFluidState();
                if (fluidState.isRandomlyTicking()) {
                    fluidState.randomTick(this, at, this.random);
                }
            }
        }
    }

    /** The next value of the cheap generator random ticks draw positions from. */
    public int getRandomBlockIndexForRandomTick() {
        this.randValue = this.randValue * 3 + 1013904223;
        return this.randValue >> 2;
    }

    public boolean canSpawnEntitiesInChunk(ChunkPos pos) {
        return this.chunkSource.chunkMap.getDistanceManager().inEntityTickingRange(pos.pack());
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return this.chunkSource.chunkMap.getDistanceManager().inEntityTickingRange(ChunkPos.pack(pos));
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        return this.addEntity(entity);
    }

    public void addFreshEntityWithPassengers(Entity entity) {
        this.addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) {
            this.addFreshEntityWithPassengers(passenger);
        }
    }

    private boolean addEntity(Entity entity) {
        if (entity.isRemoved() || !this.entityManager.addNewEntity(entity)) {
            return false;
        }
        this.entityTickList.add(entity);
        if (entity instanceof ServerPlayer player) {
            this.players.add(player);
        }
        this.chunkSource.addEntity(entity);
        return true;
    }

    /** The nearest player within maxDistance (any distance when negative), or null. */
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativePlayers) {
        Player nearest = null;
        // creativePlayers is ignored and spectators count here; the game uses that flag and leaves
        // spectators out when choosing players.
        double best = maxDistance < 0.0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (ServerPlayer player : this.players) {
            double distance = player.distanceToSqr(x, y, z);
            if (distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /** Difficulty rises with the level's age, up to three days. */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // pos is ignored; the game also weighs the level's difficulty setting, the chunk's
        // inhabited time and the moon phase.
        float days = Math.min(3.0F, this.getGameTime() / 24000.0F);
        return new DifficultyInstance(1.0F + days * 0.25F);
    }

    /** Names this level in a crash report. */
    public CrashReport fillReportDetails(CrashReport report) {
        // Returns the report unchanged and adds no section for this level, unlike the game.
        return report;
    }

    /** Queues a block event; queued events run once per tick. */
    public void blockEvent(BlockPos pos, Block block, int param, int data) {
        // A plain queue keeps duplicates; the game holds block events in a set, so an identical
        // queued event is not added twice.
        this.blockEvents.add(new BlockEventData(pos.immutable(), block, param, data));
    }

    private void runBlockEvents() {
        BlockEventData event;
        while ((event = this.blockEvents.poll()) != null) {
            // A matching event is only counted: no block reacts and no packet goes to players, as
            // the game's block events do.
            if (this.getBlockState(event.pos()).getBlock() == event.block()) {
                this.blockEventsRun++;
            }
        }
    }

    /** Block events delivered so far (an event for a block that has since changed is dropped). */
    public long blockEventsRun() {
        return this.blockEventsRun;
    }

    public void updateNeighborsAt(BlockPos pos, Block block, Orientation orientation) {
        CollectingNeighborUpdater updater = this.neighborUpdater;
        updater.updateNeighborsAtExceptFromFacing(pos, block, null, orientation);
    }

    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction except, Orientation orientation) {
        CollectingNeighborUpdater updater = this.neighborUpdater;
        updater.updateNeighborsAtExceptFromFacing(pos, block, except, orientation);
    }

    public void neighborChanged(BlockPos pos, Block block, Orientation orientation) {
        CollectingNeighborUpdater updater = this.neighborUpdater;
        updater.neighborChanged(pos, block, orientation);
    }

    public void neighborChanged(BlockState state, BlockPos pos, Block block, Orientation orientation, boolean movedByPiston) {
        CollectingNeighborUpdater updater = this.neighborUpdater;
        updater.neighborChanged(state, pos, block, orientation, movedByPiston);
    }

    /** Records the change for the chunk's next broadcast and drops cached path types there. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Mobs' paths are left alone here; the game also lets navigating mobs recompute their path
        // when the block's collision shape changes.
        this.chunkSource.blockChanged(pos);
        this.pathTypeCache.invalidate(pos);
    }

    /** Counts the block-entity listeners within the event's radius that hear it. */
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
        int radius = event.value().notificationRadius();
        double radiusSqr = (double) radius * radius;
        int minX = ((int) Math.floor(pos.x) - radius) >> 4;
        int maxX = ((int) Math.floor(pos.x) + radius) >> 4;
        int minZ = ((int) Math.floor(pos.z) - radius) >> 4;
        int maxZ = ((int) Math.floor(pos.z) + radius) >> 4;
        int heard = 0;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                ChunkHolder holder = this.chunkSource.chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(cx, cz));
                LevelChunk chunk = holder == null ? null : holder.getFullChunk();
                if (chunk == null) {
                    continue;
                }
                Map<BlockPos, Object> listeners = chunk.getGameEventListeners();
                synchronized (listeners) {
                    for (BlockPos at : listeners.keySet()) {
                        double dx = at.getX() + 0.5 - pos.x;
                        double dy = at.getY() + 0.5 - pos.y;
                        double dz = at.getZ() + 0.5 - pos.z;
                        if (dx * dx + dy * dy + dz * dz <= radiusSqr) {
                            // Listeners are only counted and none is notified; the game delivers
                            // the event to each listener in range.
                            heard++;
                        }
                    }
                }
            }
        }
        synchronized (this) {
            this.gameEventsHeard += heard;
        }
    }

    /** Listener notifications of game events so far. */
    public synchronized long gameEventsHeard() {
        return this.gameEventsHeard;
    }

    public void registerCapabilityListener(BlockPos pos, ICapabilityInvalidationListener listener) {
        this.capabilityListeners.computeIfAbsent(pos.immutable(), key -> new ArrayList<>()).add(listener);
    }

    /** Tells the listeners at pos; a listener that answers false is dropped. */
    public void invalidateCapabilities(BlockPos pos) {
        List<ICapabilityInvalidationListener> listeners = this.capabilityListeners.get(pos);
        if (listeners != null) {
            listeners.removeIf(listener -> !listener.onInvalidate());
        }
    }

    public void invalidateCapabilities(ChunkPos pos) {
        for (Map.Entry<BlockPos, List<ICapabilityInvalidationListener>> entry : this.capabilityListeners.entrySet()) {
            if (ChunkPos.pack(entry.getKey()) == pos.pack()) {
                entry.getValue().removeIf(listener -> !listener.onInvalidate());
            }
        }
    }

    public void cleanCapabilityListenerReferences() {
        this.capabilityListeners.values().removeIf(List::isEmpty);
    }

    /** Writes the level's changed chunks; with flush, regardless of their save cooldowns. */
    public void save(boolean flush) {
        this.chunkSource.chunkMap.saveAllChunks(flush);
    }

    /** Alternate Current's wire handler of this level, made on first use (the stand-in reads no config file). */
    private WireHandler wireHandler;

    /** Alternate Current adds this in a real server; only that mod calls it. */
    public WireHandler alternate_current$getWireHandler() {
        if (this.wireHandler == null) {
            this.wireHandler = new WireHandler(this, null);
        }
        return this.wireHandler;
    }

    private record BlockEventData(BlockPos pos, Block block, int paramA, int paramB) {
    }
}
