// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * A level's chunk holders, loaded and unloaded as ticket levels move, their saving, and the
 * tracking of entities by nearby players. Holders are added to updatingChunkMap; readers see
 * visibleChunkMap, a copy replaced whenever the holder set changed.
 */
public class ChunkMap {
    private static final long SAVE_COOLDOWN_MILLIS = 10_000L;
    private static final int MAX_SAVES_PER_TICK = 20;
    private static final double SPAWN_DISTANCE_SQR = 128.0 * 128.0;
    private static final int TRACKING_RANGE = 160;

    final ServerLevel level;
    private final ChunkGenerator generator;
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = this.updatingChunkMap.clone();
    private boolean modified;
    private final LongSet pendingUnloads = new LongOpenHashSet();
    private final Long2ByteMap chunkTypeCache = new Long2ByteOpenHashMap();
    private final Long2LongMap chunkSaveCooldowns = new Long2LongOpenHashMap();
    private final LongSet chunksToEagerlySave = new LongLinkedOpenHashSet();
    private final PoiManager poiManager;
    private final TicketStorage ticketStorage;
    private final ChunkMap.DistanceManager distanceManager;
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();
    private final AtomicLong savedChunks = new AtomicLong();

    public ChunkMap(ServerLevel level, ChunkGenerator generator, TicketStorage ticketStorage) {
        this.level = level;
        this.generator = generator;
        this.ticketStorage = ticketStorage;
        this.poiManager = new PoiManager(level);
        this.distanceManager = new ChunkMap.DistanceManager(ticketStorage);
    }

    public net.minecraft.server.level.DistanceManager getDistanceManager() {
        return this.distanceManager;
    }

    public ChunkHolder getUpdatingChunkIfPresent(long pos) {
        return this.updatingChunkMap.get(pos);
    }

    public ChunkHolder getVisibleChunkIfPresent(long pos) {
        return this.visibleChunkMap.get(pos);
    }

    public Iterable<ChunkHolder> getChunks() {
        return Collections.unmodifiableCollection(this.visibleChunkMap.values());
    }

    public int size() {
        return this.visibleChunkMap.size();
    }

    /** Publishes the holder set to readers if it changed; true if it did. */
    public boolean promoteChunkMap() {
        if (!this.modified) {
            return false;
        }
        this.visibleChunkMap = this.updatingChunkMap.clone();
        this.modified = false;
        return true;
    }

    private ChunkHolder updateChunkScheduling(long pos, int level, ChunkHolder holder, int oldLevel) {
        if (holder != null) {
            holder.setTicketLevel(level);
        } else if (ChunkLevel.isLoaded(level)) {
            holder = new ChunkHolder(new ChunkPos(ChunkPos.getX(pos), ChunkPos.getZ(pos)), level);
            this.updatingChunkMap.put(pos, holder);
            this.modified = true;
            this.load(holder);
        } else {
            return null;
        }
        if (ChunkLevel.isLoaded(level)) {
            this.pendingUnloads.remove(pos);
        } else {
            this.pendingUnloads.add(pos);
        }
        return holder;
    }

    private void load(ChunkHolder holder) {
        ChunkPos pos = holder.getPos();
        LevelChunk chunk = new LevelChunk(this.level, pos);
        holder.currentlyLoading = chunk;
        this.generator.fillFromNoise(chunk);
        this.markPosition(pos, true);
        this.level.getBlockTicks().addContainer(pos, chunk.getBlockTicks());
        this.level.getFluidTicks().addContainer(pos, chunk.getFluidTicks());
        holder.setChunk(chunk);
        holder.currentlyLoading = null;
    }

    private void unload(long pos, ChunkHolder holder) {
        ChunkAccess chunk = holder.getChunkIfPresent(ChunkStatus.FULL);
        if (chunk != null) {
            this.save(chunk);
        }
        ChunkPos chunkPos = holder.getPos();
        this.level.getBlockTicks().removeContainer(chunkPos);
        this.level.getFluidTicks().removeContainer(chunkPos);
        this.poiManager.remove(chunkPos);
        this.chunkSaveCooldowns.remove(pos);
        this.updatingChunkMap.remove(pos);
        this.modified = true;
    }

    public void tick(BooleanSupplier haveTime) {
        this.poiManager.tick(haveTime);
        this.saveChunksEagerly(haveTime);
        this.processUnloads(haveTime);
    }

    /** Unloads the chunks whose level dropped below FULL, then saves some changed chunks. */
    private void processUnloads(BooleanSupplier haveTime) {
        LongIterator pending = this.pendingUnloads.iterator();
        while (pending.hasNext()) {
            long pos = pending.nextLong();
            pending.remove();
            ChunkHolder holder = this.updatingChunkMap.get(pos);
            if (holder != null && !ChunkLevel.isLoaded(holder.getTicketLevel())) {
                this.unload(pos, holder);
            }
        }
        this.promoteChunkMap();
        long now = Util.getMillis();
        int saved = 0;
        for (ChunkHolder holder : this.visibleChunkMap.values()) {
            if (saved >= MAX_SAVES_PER_TICK || !haveTime.getAsBoolean()) {
                break;
            }
            if (this.saveChunkIfNeeded(holder, now)) {
                saved++;
            }
        }
    }

    private void saveChunksEagerly(BooleanSupplier haveTime) {
        synchronized (this.chunksToEagerlySave) {
            LongIterator eager = this.chunksToEagerlySave.iterator();
            while (eager.hasNext() && haveTime.getAsBoolean()) {
                ChunkHolder holder = this.visibleChunkMap.get(eager.nextLong());
                eager.remove();
                ChunkAccess chunk = holder == null ? null : holder.getChunkIfPresent(ChunkStatus.FULL);
                if (chunk != null) {
                    this.save(chunk);
                }
            }
        }
    }

    /** Saves every changed chunk; with flush the save cooldowns are ignored. */
    public void saveAllChunks(boolean flush) {
        long now = Util.getMillis();
        if (flush) {
            for (ChunkHolder holder : this.visibleChunkMap.values()) {
                ChunkAccess chunk = holder.getChunkIfPresent(ChunkStatus.FULL);
                if (chunk != null) {
                    this.save(chunk);
                }
            }
            return;
        }
        this.chunkSaveCooldowns.clear();
        for (ChunkHolder holder : this.visibleChunkMap.values()) {
            this.saveChunkIfNeeded(holder, now);
        }
    }

    /** Writes the column's dirty POI sections, and its chunk if it changed and is off its save cooldown. */
    private boolean saveChunkIfNeeded(ChunkHolder holder, long now) {
        ChunkPos chunkPos = holder.getPos();
        // The column's point-of-interest sections are written on every visit.
        this.poiManager.flush(chunkPos);
        ChunkAccess chunk = holder.getLatestChunk();
        if (chunk == null || !chunk.isUnsaved()) {
            return false;
        }
        long pos = chunkPos.pack();
        if (now < this.chunkSaveCooldowns.getOrDefault(pos, -1L)) {
            return false;
        }
        boolean saved = this.save(chunk);
        if (saved) {
            this.chunkSaveCooldowns.put(pos, now + SAVE_COOLDOWN_MILLIS);
        }
        return saved;
    }

    /** Writes a changed chunk (here: marks it saved and counts it). */
    private boolean save(ChunkAccess chunk) {
        this.poiManager.flush(chunk.getPos());
        if (!chunk.tryMarkSaved()) {
            return false;
        }
        this.markPosition(chunk.getPos(), true);
        this.savedChunks.incrementAndGet();
        return true;
    }

    /** How many chunk saves were written so far. */
    public long savedChunks() {
        return this.savedChunks.get();
    }

    private void markPosition(ChunkPos pos, boolean full) {
        this.chunkTypeCache.put(pos.pack(), (byte) (full ? 1 : -1));
    }

    private void markPositionReplaceable(ChunkPos pos) {
        this.chunkTypeCache.put(pos.pack(), (byte) -1);
    }

    private boolean isExistingChunkFull(ChunkPos pos) {
        return this.chunkTypeCache.get(pos.pack()) == 1;
    }

    public void setChunkUnsaved(ChunkPos pos) {
        this.chunksToEagerlySave.add(pos.pack());
    }

    /** Hands on each ticking chunk in entity-ticking range: the chunks that get random ticks. */
    public void forEachBlockTickingChunk(Consumer<LevelChunk> action) {
        for (ChunkHolder holder : this.visibleChunkMap.values()) {
            LevelChunk chunk = holder.getTickingChunk();
            if (chunk != null && this.distanceManager.inEntityTickingRange(holder.getPos().pack())) {
                action.accept(chunk);
            }
        }
    }

    /** Adds the spawn candidates' ticking chunks that a player is close to, or a ticket forces to spawn. */
    public void collectSpawningChunks(List<LevelChunk> out) {
        LongIterator candidates = this.distanceManager.getSpawnCandidateChunks();
        while (candidates.hasNext()) {
            ChunkHolder holder = this.visibleChunkMap.get(candidates.nextLong());
            LevelChunk chunk = holder == null ? null : holder.getTickingChunk();
            if (chunk != null && (this.anyPlayerCloseEnoughForSpawningInternal(holder.getPos())
                    || this.ticketStorage.shouldForceNaturalSpawning(holder.getPos()))) {
                out.add(chunk);
            }
        }
    }

    private boolean anyPlayerCloseEnoughForSpawningInternal(ChunkPos pos) {
        for (ServerPlayer player : this.level.players()) {
            if (playerIsCloseEnoughForSpawning(player, pos)) {
                return true;
            }
        }
        return false;
    }

    public List<ServerPlayer> getPlayersCloseForSpawning(ChunkPos pos) {
        List<ServerPlayer> close = new ArrayList<>();
        for (ServerPlayer player : this.level.players()) {
            if (playerIsCloseEnoughForSpawning(player, pos)) {
                close.add(player);
            }
        }
        return close;
    }

    private static boolean playerIsCloseEnoughForSpawning(ServerPlayer player, ChunkPos pos) {
        double dx = pos.getMinBlockX() + 8 - player.getX();
        double dz = pos.getMinBlockZ() + 8 - player.getZ();
        return dx * dx + dz * dz < SPAWN_DISTANCE_SQR;
    }

    public void addEntity(Entity entity) {
        if (this.entityMap.containsKey(entity.getId())) {
            return;
        }
        TrackedEntity tracked = new TrackedEntity(entity, TRACKING_RANGE);
        this.entityMap.put(entity.getId(), tracked);
        tracked.updatePlayers(this.level.players());
    }

    public void removeEntity(Entity entity) {
        TrackedEntity tracked = this.entityMap.remove(entity.getId());
        if (tracked != null) {
            tracked.seenBy.clear();
        }
    }

    public void move(ServerPlayer player) {
        for (TrackedEntity tracked : this.entityMap.values()) {
            tracked.updatePlayer(player);
        }
    }

    /** Sends each tracked entity's changes to the players that see it. */
    protected void tick() {
        List<ServerPlayer> players = this.level.players();
        for (TrackedEntity tracked : this.entityMap.values()) {
            SectionPos now = SectionPos.of(tracked.entity);
            boolean moved = !Objects.equals(tracked.lastSectionPos, now);
            if (moved) {
                tracked.updatePlayers(players);
                tracked.lastSectionPos = now;
            }
            if (moved || this.distanceManager.inEntityTickingRange(now.chunk().pack())) {
                tracked.serverEntity.sendChanges();
            }
        }
    }

    /** The distance manager of this map: ticket levels turn into holders here. */
    class DistanceManager extends net.minecraft.server.level.DistanceManager {
        DistanceManager(TicketStorage ticketStorage) {
            super(ticketStorage);
        }

        @Override
        protected ChunkHolder getChunk(long chunk) {
            return ChunkMap.this.getUpdatingChunkIfPresent(chunk);
        }

        @Override
        protected ChunkHolder updateChunkScheduling(long chunk, int level, ChunkHolder holder, int oldLevel) {
            return ChunkMap.this.updateChunkScheduling(chunk, level, holder, oldLevel);
        }
    }

    /** An entity and the players in range that see it; its ServerEntity broadcasts through it. */
    class TrackedEntity {
        final ServerEntity serverEntity;
        final Entity entity;
        private final int range;
        SectionPos lastSectionPos;
        private final Set<ServerPlayer> seenBy = new HashSet<>();
        private long packetsSent;

        TrackedEntity(Entity entity, int range) {
            this.entity = entity;
            this.range = range;
            this.lastSectionPos = SectionPos.of(entity);
            this.serverEntity = new ServerEntity(ChunkMap.this.level, entity, this::sendToTrackingPlayers);
        }

        public void sendToTrackingPlayers(Packet<? super ClientGamePacketListener> packet) {
            this.packetsSent += this.seenBy.size();
        }

        public void sendToTrackingPlayersAndSelf(Packet<? super ClientGamePacketListener> packet) {
            this.sendToTrackingPlayers(packet);
            if (this.entity instanceof ServerPlayer) {
                this.packetsSent++;
            }
        }

        public void sendToTrackingPlayersFiltered(Packet<? super ClientGamePacketListener> packet,
                Predicate<ServerPlayer> filter) {
            for (ServerPlayer player : this.seenBy) {
                if (filter.test(player)) {
                    this.packetsSent++;
                }
            }
        }

        /** Packets handed to players so far (one per receiving player). */
        public long packetsSent() {
            return this.packetsSent;
        }

        void updatePlayer(ServerPlayer player) {
            if (player == this.entity) {
                return;
            }
            double dx = player.getX() - this.entity.getX();
            double dz = player.getZ() - this.entity.getZ();
            if (Math.max(Math.abs(dx), Math.abs(dz)) <= this.range) {
                this.seenBy.add(player);
            } else {
                this.seenBy.remove(player);
            }
        }

        void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : players) {
                this.updatePlayer(player);
            }
        }
    }
}
