// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * A server level's chunk source. Only its owner thread loads chunks; it keeps a four-entry memo
 * of recent lookups, and each tick it applies ticket changes, ticks the ticking chunks (random
 * ticks and natural spawning) and sends changes.
 */
public class ServerChunkCache extends ChunkSource {
    private static final int CACHE_SIZE = 4;

    public final ServerLevel level;
    public final ChunkMap chunkMap;
    protected final Thread mainThread;
    private final ChunkGenerator generator;
    private final TicketStorage ticketStorage = new TicketStorage();
    private final long[] lastChunkPos = new long[CACHE_SIZE];
    private final ChunkStatus[] lastChunkStatus = new ChunkStatus[CACHE_SIZE];
    private final ChunkAccess[] lastChunk = new ChunkAccess[CACHE_SIZE];
    private NaturalSpawner.SpawnState lastSpawnState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.mainThread = Thread.currentThread();
        this.chunkMap = new ChunkMap(level, generator, this.ticketStorage);
        this.clearCache();
    }

    public ChunkGenerator getGenerator() {
        return this.generator;
    }

    public TicketStorage getTicketStorage() {
        return this.ticketStorage;
    }

    public NaturalSpawner.SpawnState getLastSpawnState() {
        return this.lastSpawnState;
    }

    /** The chunk at the status; only the owner thread loads it, other threads get what is there. */
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        if (Thread.currentThread() != this.mainThread) {
            // Off the owner thread this never loads: getChunkFuture adds tickets only for the
            // owner, so a missing chunk gives null; the game instead runs the request on the owner
            // thread, where it can load the chunk.
            return this.getChunkFuture(x, z, status, load).join().orElse(null);
        }
        long pos = ChunkPos.pack(x, z);
        for (int i = 0; i < CACHE_SIZE; i++) {
            if (this.lastChunkPos[i] == pos && this.lastChunkStatus[i] == status
                    && (this.lastChunk[i] != null || !load)) {
                return this.lastChunk[i];
            }
        }
        // A chunk that still is not there gives null here even with load set, whereas the game
        // throws an IllegalStateException in that case.
        ChunkAccess chunk = this.getChunkFuture(x, z, status, load).join().orElse(null);
        this.storeInCache(pos, chunk, status);
        return chunk;
    }

    /** The full chunk if it is loaded, without loading; null off the owner thread. */
    @Override
    public LevelChunk getChunkNow(int x, int z) {
        if (Thread.currentThread() != this.mainThread) {
            return null;
        }
        long pos = ChunkPos.pack(x, z);
        long[] positions = this.lastChunkPos;
        for (int i = 0; i < CACHE_SIZE; i++) {
            if (positions[i] == pos && this.lastChunkStatus[i] == ChunkStatus.FULL) {
                return this.lastChunk[i] instanceof LevelChunk chunk ? chunk : null;
            }
        }
        ChunkHolder holder = this.chunkMap.getVisibleChunkIfPresent(pos);
        LevelChunk chunk = holder == null ? null : holder.getFullChunk();
        this.storeInCache(pos, chunk, ChunkStatus.FULL);
        return chunk;
    }

    /** The chunk as a completed future; the owner thread adds a load ticket when asked to load. */
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        boolean owner = Thread.currentThread() == this.mainThread;
        long pos = ChunkPos.pack(x, z);
        ChunkHolder holder = owner ? this.chunkMap.getUpdatingChunkIfPresent(pos)
                : this.chunkMap.getVisibleChunkIfPresent(pos);
        int needed = ChunkLevel.byStatus(status);
        if (load && owner && (holder == null || holder.getTicketLevel() > needed)) {
            this.ticketStorage.addTicket(new Ticket(TicketType.UNKNOWN, needed), new ChunkPos(x, z));
            this.runDistanceManagerUpdates();
            holder = this.chunkMap.getUpdatingChunkIfPresent(pos);
        }
        ChunkAccess chunk = holder == null ? null : holder.getChunkIfPresent(status);
        // The future is always already complete and nothing generates: a chunk not yet at the
        // status gives an error result, where the game's future can finish later once generation
        // is done.
        return CompletableFuture.completedFuture(
                chunk != null ? ChunkResult.of(chunk) : ChunkResult.error("Chunk not there when requested"));
    }

    private void storeInCache(long pos, ChunkAccess chunk, ChunkStatus status) {
        for (int i = CACHE_SIZE - 1; i > 0; i--) {
            this.lastChunkPos[i] = this.lastChunkPos[i - 1];
            this.lastChunkStatus[i] = this.lastChunkStatus[i - 1];
            this.lastChunk[i] = this.lastChunk[i - 1];
        }
        this.lastChunkPos[0] = pos;
        this.lastChunkStatus[0] = status;
        this.lastChunk[0] = chunk;
    }

    private void clearCache() {
        Arrays.fill(this.lastChunkPos, ChunkPos.INVALID_CHUNK_POS);
        Arrays.fill(this.lastChunkStatus, null);
        Arrays.fill(this.lastChunk, null);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        ChunkHolder holder = this.chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(x, z));
        return holder != null && holder.getFullChunk() != null;
    }

    /** Applies ticket changes to the chunk holders; true if any holder changed. */
    public boolean runDistanceManagerUpdates() {
        boolean changed = this.chunkMap.getDistanceManager().runAllUpdates(this.chunkMap);
        boolean promoted = this.chunkMap.promoteChunkMap();
        if (changed || promoted) {
            this.clearCache();
            return true;
        }
        return false;
    }

    /** Records a block change for the holder's next broadcast. */
    public void blockChanged(BlockPos pos) {
        ChunkHolder holder = this.chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(pos));
        if (holder != null) {
            holder.blockChanged(pos);
        }
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        this.ticketStorage.addTicketWithRadius(type, pos, radius);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        this.ticketStorage.removeTicketWithRadius(type, pos, radius);
    }

    public void move(ServerPlayer player) {
        this.chunkMap.move(player);
    }

    public void addEntity(Entity entity) {
        this.chunkMap.addEntity(entity);
    }

    public void removeEntity(Entity entity) {
        this.chunkMap.removeEntity(entity);
    }

    public void tick(BooleanSupplier haveTime, boolean tickChunks) {
        this.ticketStorage.purgeStaleTickets(this.chunkMap);
        this.runDistanceManagerUpdates();
        if (tickChunks) {
            this.tickChunks(Profiler.get(), Util.getMillis());
        }
        this.chunkMap.tick();
        this.chunkMap.tick(haveTime);
        this.clearCache();
    }

    /** Spawns in the spawning chunks, random-ticks the entity-ticking chunks, then broadcasts chunk changes. */
    private void tickChunks(ProfilerFiller profiler, long now) {
        List<ChunkAndHolder> ticking = new ArrayList<>();
        for (ChunkHolder holder : this.chunkMap.getChunks()) {
            LevelChunk chunk = holder.getTickingChunk();
            if (chunk != null) {
                ticking.add(new ChunkAndHolder(chunk, holder));
            }
        }
        net.minecraft.server.level.DistanceManager distances = this.chunkMap.getDistanceManager();
        int spawningChunks = 0;
        for (ChunkAndHolder entry : ticking) {
            if (distances.inEntityTickingRange(entry.chunk().getPos().pack())) {
                spawningChunks++;
            }
        }
        NaturalSpawner.SpawnState state = NaturalSpawner.createState(spawningChunks, this.level.getAllEntities(),
                this::getFullChunk, new LocalMobCapCalculator(this.chunkMap));
        this.lastSpawnState = state;
        List<MobCategory> categories = new ArrayList<>();
        // All categories but MISC are offered on every tick while SPAWN_MOBS is on; the game also
        // filters them by the friendly and hostile spawn settings and offers persistent categories
        // only every 400 ticks.
        if (this.level.getGameRules().get(GameRules.SPAWN_MOBS)) {
            for (MobCategory category : MobCategory.values()) {
                if (category != MobCategory.MISC) {
                    categories.add(category);
                }
            }
        }
        int randomTickSpeed = this.level.getGameRules().get(GameRules.RANDOM_TICK_SPEED);
        List<LevelChunk> spawning = new ArrayList<>();
        this.chunkMap.collectSpawningChunks(spawning);
        // Spawning chunks are visited in the order collectSpawningChunks gives them; the game
        // shuffles them first.
        for (LevelChunk chunk : spawning) {
            if (!categories.isEmpty()) {
                NaturalSpawner.spawnForChunk(this.level, chunk, state, categories);
            }
        }
        List<LevelChunk> blockTicking = new ArrayList<>();
        this.chunkMap.forEachBlockTickingChunk(blockTicking::add);
        for (LevelChunk chunk : blockTicking) {
            this.level.tickChunk(chunk, randomTickSpeed);
        }
        ticking.forEach(entry -> entry.holder().broadcastChanges(entry.chunk()));
    }

    private void getFullChunk(long pos, Consumer<LevelChunk> action) {
        ChunkHolder holder = this.chunkMap.getVisibleChunkIfPresent(pos);
        LevelChunk chunk = holder == null ? null : holder.getFullChunk();
        if (chunk != null) {
            action.accept(chunk);
        }
    }

    /** A ticking chunk and its holder. */
    public record ChunkAndHolder(LevelChunk chunk, ChunkHolder holder) {
    }
}
