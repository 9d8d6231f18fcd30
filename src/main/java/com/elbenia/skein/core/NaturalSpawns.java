package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.mixin.LocalMobCapCalculatorAccessor;
import com.elbenia.skein.mixin.MobCountsInvoker;
import com.elbenia.skein.mixin.NaturalSpawnerInvoker;
import com.elbenia.skein.mixin.SpawnStateInvoker;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LocalMobCapCalculator;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.PotentialCalculator;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The mob spawner split in two. The census classifies every entity in parallel and folds the results in order;
 * the per-chunk spawn attempts are planned in parallel and then committed on the main thread, chunk by chunk,
 * against the live spawn state.
 */
public final class NaturalSpawns {
    private NaturalSpawns() {}

    // Loop states.
    private static final int IDLE = 0, OPEN = 1, PLANNED = 2, VANILLA = 3;
    // Smallest number of chunks handed to one planning slice.
    private static final int MIN_SLICE = 4;
    /** Live-tunable. Below this many entities the census is left to vanilla. */
    public static volatile int minCensusEntities = 1024;

    private static boolean eligible(ServerLevel level) {
        if (Skein.pool() == null || !SkeinConfig.Live.enabled || !SkeinConfig.Live.spawning) return false;
        if (!(level.getRandom() instanceof SkeinRandom)) return false;
        if (TickContext.deferring() || DimensionTicker.isQuarantined(level)) return false;
        if (!SkeinCompat.allows(TickMetrics.Phase.SPAWNING)) return false;
        // Only run in parallel while no profiler is sampling the tick.
        return Profiler.get() instanceof InactiveProfiler;
    }

    /** True if any of the given players has no mob counts yet, or counts that still allow this category. */
    private static boolean underCap(List<ServerPlayer> players, Map<ServerPlayer, ?> counts, MobCategory category) {
        for (int p = 0; p < players.size(); p++) {
            Object mine = counts.get(players.get(p));
            // Returns false for an empty player list, so a chunk with no nearby players plans no
            // category.
            if (mine == null || ((MobCountsInvoker) mine).skein$canSpawn(category)) return true;
        }
        return false;
    }

    /**
     * Drives spawning over one tick's chunk list: on the first chunk it plans the remaining chunks in parallel, then
     * commits each chunk's plan on the main thread as the chunk loop reaches it.
     */
    public static final class Loop {
        /** {@link #IDLE}: no window; {@link #OPEN}: window begun, not yet planned; {@link #PLANNED}: plans ready; {@link #VANILLA}: this window falls back to vanilla. */
        private int state = IDLE;
        private List<?> order = List.of();
        private NaturalSpawner.SpawnState spawnState;
        private List<MobCategory> categories;
        private int width, from, cursor;
        private ChunkPlan[] plans = new ChunkPlan[0];
        private int planned;

        /** Per-phase timing for the current window. Set when the window opens; fed to TickMetrics at close. */
        private boolean timed;
        private long started, planWall, planWork;
        private int slices, attempts, deferred, leftToVanilla;

        /** Start a window over the tick's chunk list. */
        public void begin(List<?> source) {
            // Only the list, state and cursor are set here; end resets the rest.
            this.order = source;
            this.state = OPEN;
            this.cursor = 0;
        }

        /** Try the planned path for this chunk. {@code true} means it acted; {@code false} means it neither planned nor
         * handed back — it {@link #VANILLA fell back} or saw a chunk it has no finding for — and the caller must spawn it itself. */
        public boolean spawn(ServerLevel level, LevelChunk chunk, NaturalSpawner.SpawnState state, List<MobCategory> categories) {
            if (this.state == OPEN) open(level, chunk, state, categories);
            // The identity checks tie plans to the exact SpawnState and category list they were
            // built against; a call with any other instance gets false, so the caller spawns
            // vanilla rather than committing stale plans.
            if (this.state != PLANNED || state != spawnState || categories != this.categories) return false;

            int at = find(chunk);
            // find returns -1 for a chunk it cannot reach from the cursor, and every hit is at or
            // after from, so this check only rejects misses.
            if (at < this.from) return false;
            commit(level, chunk, state, this.plans[at - this.from]);
            return true;
        }

        public void end(ServerLevel level) {
            if (this.timed) {
                ((SkeinLevel) level).skein$governor().finish(TickMetrics.Phase.SPAWNING);
                if (this.state == PLANNED) {
                    long wall = Util.getNanos() - this.started;
                    TickMetrics.recordPhaseWall(TickMetrics.Phase.SPAWNING, wall);
                    // Work is the summed planning time plus main-thread time outside planning. The
                    // max keeps the main-thread share from going negative.
                    TickMetrics.recordPhaseWork(TickMetrics.Phase.SPAWNING, this.planWork + Math.max(0, wall - this.planWall));
                    TickMetrics.recordPhase(TickMetrics.Phase.SPAWNING, 1, this.slices, this.attempts, this.leftToVanilla, this.deferred);
                }
            }
            // Reused plans drop their chunk and player references, so nothing outlives the window.
            for (int i = 0; i < this.planned; i++) {
                this.plans[i].chunk = null;
                this.plans[i].players = null;
            }
            this.planned = 0;
            this.timed = false;
            this.state = IDLE;
            this.order = List.of();
            this.spawnState = null;
            this.categories = null;
        }

        /** Build the plans, in parallel, over the chunks that are actually next. */
        private void open(ServerLevel level, LevelChunk chunk, NaturalSpawner.SpawnState state, List<MobCategory> categories) {
            // Set first so that every early return below leaves the window on the vanilla path
            // until end.
            this.state = VANILLA; // failure mode is vanilla

            int at = find(chunk);
            // Eligible only if the chunk is in the list and at least the configured number of chunks remain from it.
            boolean eligible = at >= 0 && NaturalSpawns.eligible(level) && this.order.size() - at >= SkeinConfig.Live.minSpawnChunks;

            this.timed = true;
            this.started = Util.getNanos();
            // timed is already set, so end still calls the governor's finish when begin declines;
            // the state stays VANILLA.
            if (!((SkeinLevel) level).skein$governor().begin(TickMetrics.Phase.SPAWNING, eligible)) return;

            this.cursor = at;
            this.from = at;
            this.spawnState = state;
            this.categories = categories;
            this.width = categories.size();
            this.slices = 0;
            this.attempts = 0;
            this.deferred = 0;
            this.leftToVanilla = 0;
            this.planWork = 0;
            this.planWall = 0;

            plan(level, state);
            this.state = PLANNED;
        }

        /** One worker per slice of chunks, each slice reusing one MutableBlockPos. */
        private void plan(ServerLevel level, NaturalSpawner.SpawnState state) {
            int chunks = this.order.size() - this.from;
            if (this.plans.length < chunks) {
                // Grows to at least double the current length. For example, 10 slots and 15 chunks
                // gives 20.
                ChunkPlan[] grown = Arrays.copyOf(this.plans, Math.max(chunks, this.plans.length * 2));
                for (int i = this.plans.length; i < grown.length; i++) grown[i] = new ChunkPlan();
                this.plans = grown;
            }
            ChunkPlan[] plans = this.plans;
            int width = this.width;
            for (int i = 0; i < chunks; i++) plans[i].reset((LevelChunk) this.order.get(this.from + i), width);
            this.planned = chunks;

            // Seed the player cache with the first chunk's list; the workers only read the cache.
            var caps = (LocalMobCapCalculatorAccessor) ((SpawnStateInvoker) state).skein$localMobCaps();
            var players = caps.skein$playersNearChunk();
            Map<ServerPlayer, ?> counts = caps.skein$playerMobCounts();

            var chunkMap = level.getChunkSource().chunkMap;
            LevelChunk first = plans[0].chunk;
            players.putIfAbsent(first.getPos().pack(), chunkMap.getPlayersCloseForSpawning(first.getPos()));

            List<MobCategory> categories = this.categories;
            long started = Util.getNanos();

            SkeinPool pool = Skein.pool();
            // A slice is at least MIN_SLICE chunks, aiming for about four slices per pool thread.
            // For example, 100 chunks and 4 threads gives 100 / 16 + 1 = 7 chunks per slice and 15
            // slices.
            int slice = Math.max(MIN_SLICE, chunks / (pool.size() * 4) + 1);
            int slices = (chunks + slice - 1) / slice;
            DeferredBuffer[] local = new DeferredBuffer[slices];
            long[] nanos = new long[slices];

            pool.invokeAll(slices, index -> {
                long clock = Util.getNanos();
                DeferredBuffer side = new DeferredBuffer();
                local[index] = side;
                TickContext.State previous = TickContext.enter(level, true, side);
                try {
                    // The cast relies on eligible having checked that the level random is a
                    // SkeinRandom.
                    RandomSource random = ((SkeinRandom) level.getRandom()).current();
                    StructureManager structures = level.structureManager();
                    ChunkGenerator generator = level.getChunkSource().getGenerator();
                    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                    int start = index * slice;
                    int end = Math.min(chunks, start + slice);
                    for (int i = start; i < end; i++) {
                        // Workers only read the shared player cache and counts; a list a worker
                        // fetches stays in its own plan until the main thread merges it after the
                        // barrier.
                        plans[i].plan(level, chunkMap, players, counts, categories, random, structures, generator, pos);
                    }
                } finally {
                    TickContext.exit(previous);
                    nanos[index] = Util.getNanos() - clock;
                }
            });
            this.planWall = Util.getNanos() - started;
            this.slices = slices;
            long work = 0;
            for (long n : nanos) work += n;
            this.planWork = work;

            // Effects in slice order, after the barrier, before the placement that reads them.
            int drained = 0;
            for (DeferredBuffer buffer : local) {
                // A slice whose task never ran leaves a null buffer.
                if (buffer == null || buffer.isEmpty()) continue;
                drained += buffer.size();
                buffer.drain(level);
            }
            this.deferred = drained;

            // Keep the player lists the workers fetched, without replacing lists already cached.
            int tried = 0;
            for (int i = 0; i < chunks; i++) {
                ChunkPlan plan = plans[i];
                tried += plan.attempts;
                if (plan.players != null) players.putIfAbsent(plan.chunk.getPos().pack(), plan.players);
            }
            this.attempts = tried;
        }

        /** Forward-only linear search from the cursor; advances the cursor past a hit. */
        private int find(LevelChunk chunk) {
            // The search never looks back, so a chunk presented out of order misses and the cursor
            // does not move.
            List<?> order = this.order;
            for (int i = this.cursor; i < order.size(); i++) {
                if (order.get(i) == chunk) { this.cursor = i + 1; return i; }
            }
            return -1;
        }

        /**
         * Re-check each category against the live local caps, then commit its planned attempt, or fall back to the
         * vanilla spawn for that category when there is no usable plan.
         */
        private void commit(ServerLevel level, LevelChunk chunk, NaturalSpawner.SpawnState state, ChunkPlan plan) {
            SpawnStateInvoker caps = (SpawnStateInvoker) state;
            ChunkPos pos = chunk.getPos();

            for (int k = 0; k < this.width; k++) {
                MobCategory category = this.categories.get(k);
                // Earlier commits in this tick may have filled the cap since planning, so the live
                // state decides here.
                if (!caps.skein$canSpawnForCategoryLocal(category, pos)) continue;

                // Null covers categories that were never planned, were under no player's allowance
                // at plan time, or threw while planning.
                Attempt attempt = plan.planned(k);
                if (attempt == null) {
                    // No usable plan for this category: spawn it the vanilla way.
                    this.leftToVanilla++;
                    NaturalSpawner.spawnCategoryForChunk(category, level, chunk, caps::skein$canSpawn, caps::skein$afterSpawn);
                } else {
                    attempt.commit(level, chunk, caps);
                }
            }
        }
    }

    /**
     * The plan for one chunk: its player list, and one {@link Attempt} per category, created once and reused every
     * window so that planning does not allocate per category per chunk.
     */
    static final class ChunkPlan {
        LevelChunk chunk;
        /** Set only when the list was not already cached and had to be fetched while planning. */
        List<ServerPlayer> players;
        int attempts;
        private Attempt[] byCategory = new Attempt[0];

        void reset(LevelChunk chunk, int categories) {
            this.chunk = chunk;
            this.players = null;
            this.attempts = 0;
            if (this.byCategory.length < categories) this.byCategory = Arrays.copyOf(this.byCategory, categories);
            for (int k = 0; k < categories; k++) {
                if (this.byCategory[k] != null) this.byCategory[k].planned = false;
            }
        }

        Attempt planned(int category) {
            Attempt attempt = this.byCategory[category];
            // reset clears only planned, so a ready flag left over from an earlier window is never
            // trusted on its own.
            return attempt != null && attempt.planned && attempt.ready ? attempt : null;
        }

        void plan(ServerLevel level, ChunkMap chunks, Long2ObjectMap<List<ServerPlayer>> cache, Map<ServerPlayer, ?> counts, List<MobCategory> categories, RandomSource random, StructureManager structures, ChunkGenerator generator, BlockPos.MutableBlockPos pos) {
            LevelChunk chunk = this.chunk;
            ChunkPos here = chunk.getPos();
            // A chunk that cannot spawn plans nothing, so at commit any category that passes the
            // live cap check goes to vanilla.
            if (!level.canSpawnEntitiesInChunk(here)) return;

            List<ServerPlayer> players = cache.get(here.pack());
            if (players == null) {
                players = chunks.getPlayersCloseForSpawning(here);
                this.players = players;
            }

            for (int k = 0; k < categories.size(); k++) {
                MobCategory category = categories.get(k);
                if (!underCap(players, counts, category)) continue;

                Attempt attempt = this.byCategory[k];
                if (attempt == null) attempt = this.byCategory[k] = new Attempt();
                attempt.planned = true;
                attempt.plan(level, chunk, category, random, structures, generator, pos);
                this.attempts++;
            }
        }
    }

    /**
     * The positions and types {@code spawnCategoryForChunk} would try for one chunk and category, plus the Y. A place
     * can stop being valid before commit, which is why commit re-checks rather than trusting this. The arrays only
     * ever grow.
     */
    static final class Attempt {
        boolean planned, ready;
        private int y, size;
        private int[] group = new int[8], x = new int[8], z = new int[8];
        private double[] distance = new double[8];
        private MobSpawnSettings.SpawnerData[] data = new MobSpawnSettings.SpawnerData[8];

        void plan(ServerLevel level, LevelChunk chunk, MobCategory category, RandomSource random, StructureManager structures, ChunkGenerator generator, BlockPos.MutableBlockPos pos) {
            this.ready = false;
            this.size = 0;
            try {
                positions(level, chunk, category, random, structures, generator, pos);
                this.ready = true;
            } catch (RuntimeException ignored) {
                // A failed plan stays not ready, so the commit falls back to the vanilla spawn for this category.
                this.size = 0;
            }
        }

        private void positions(ServerLevel level, LevelChunk chunk, MobCategory category, RandomSource random, StructureManager structures, ChunkGenerator generator, BlockPos.MutableBlockPos pos) {
            BlockPos start = NaturalSpawnerInvoker.skein$getRandomPosWithin(level, chunk);
            // Returning here leaves size 0 with ready set, so commit spawns nothing for this
            // category instead of falling back to vanilla.
            if (start.getY() < level.getMinY() + 1) return;
            int y = start.getY();
            this.y = y;
            // Same as above: a conductor block at the start yields an empty but ready plan.
            if (chunk.getBlockState(start).isRedstoneConductor(chunk, start)) return;

            for (int group = 0; group < 3; group++) {
                int x = start.getX();
                int z = start.getZ();
                MobSpawnSettings.SpawnerData data = null;
                // Gives 1 to 4 steps, and 0 only when nextFloat returns exactly 0.
                int count = Mth.ceil(random.nextFloat() * 4.0F);

                for (int n = 0; n < count; n++) {
                    // Each step moves up to 5 blocks on each axis from the previous step, not from
                    // the start.
                    x += random.nextInt(6) - random.nextInt(6);
                    z += random.nextInt(6) - random.nextInt(6);
                    pos.set(x, y, z);
                    double px = x + 0.5D, pz = z + 0.5D;
                    // A negative range means no distance limit, so null only when no player
                    // qualifies at all.
                    Player player = level.getNearestPlayer(px, y, pz, -1.0D, false);
                    if (player == null) continue;

                    double distance = player.distanceToSqr(px, y, pz);
                    if (!NaturalSpawnerInvoker.skein$isRightDistanceToPlayerAndSpawnPoint(level, chunk, pos, distance)) continue;

                    if (data == null) {
                        Optional<MobSpawnSettings.SpawnerData> next = NaturalSpawnerInvoker.skein$getRandomSpawnMobAt(level, structures, generator, category, random, pos);
                        // No type here ends only this group, with nothing recorded; the next group
                        // restarts from the start position.
                        if (next.isEmpty()) break;

                        data = next.get();
                        // Once a type is chosen, the loop bound becomes the type's group size. For
                        // example, min 2 and max 4 gives 2 + nextInt(3), so 2 to 4 steps.
                        count = data.minCount() + random.nextInt(1 + data.maxCount() - data.minCount());
                    }

                    if (!NaturalSpawnerInvoker.skein$isValidSpawnPositionForType(level, category, structures, generator, data, pos, distance)) continue;

                    add(group, x, z, distance, data);
                }
            }
        }

        private void add(int group, int x, int z, double distance, MobSpawnSettings.SpawnerData data) {
            if (this.size == this.x.length) {
                int grown = this.size * 2;
                this.group = Arrays.copyOf(this.group, grown);
                this.x = Arrays.copyOf(this.x, grown);
                this.z = Arrays.copyOf(this.z, grown);
                this.distance = Arrays.copyOf(this.distance, grown);
                this.data = Arrays.copyOf(this.data, grown);
            }
            int at = this.size++;
            this.group[at] = group;
            this.x[at] = x;
            this.z[at] = z;
            this.distance[at] = distance;
            this.data[at] = data;
        }

        /** {@code spawnCategoryForChunk}, over recorded positions, against the live local state. */
        void commit(ServerLevel level, LevelChunk chunk, SpawnStateInvoker caps) {
            int spawned = 0, previousGroup = -1, inGroup = 0;
            boolean full = false;
            SpawnGroupData groupData = null;
            int y = this.y;

            for (int i = 0; i < this.size; i++) {
                // A new group index resets the per-group count, the full flag and the shared group
                // data.
                if (this.group[i] != previousGroup) { previousGroup = this.group[i]; inGroup = 0; full = false; groupData = null; }
                if (full) continue;

                EntityType<?> type = this.data[i].type();
                if (!caps.skein$canSpawn(type, new BlockPos(this.x[i], y, this.z[i]), chunk)) continue;

                Mob mob = NaturalSpawnerInvoker.skein$getMobForSpawn(level, type);
                // A null mob ends the whole commit for this chunk and category, not just this
                // entry.
                if (mob == null) return;

                // The yaw draws from the level random on the main thread, so commit order decides
                // these values.
                mob.snapTo(this.x[i] + 0.5D, y, this.z[i] + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
                if (!NaturalSpawnerInvoker.skein$isValidPositionForMob(level, mob, this.distance[i])) continue;

                groupData = EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.NATURAL, groupData);
                spawned++; inGroup++;
                level.addFreshEntityWithPassengers(mob);
                caps.skein$afterSpawn(mob, chunk);
                // The cluster limit counts every spawn across all groups, so reaching it stops the
                // category outright.
                if (spawned >= EventHooks.getMaxSpawnClusterSize(mob)) return;
                // A full group skips its remaining entries, but later groups still run.
                if (mob.isMaxGroupSizeReached(inGroup)) full = true;
            }
        }
    }

    // ─── The census ──────────────────────────────────────────────────────────────────────────────────────────────

    /**
     * Per-entity scratch arrays for the census, grown on demand and reused across censuses.
     */
    public static final class Census {
        private Entity[] entities = new Entity[0];
        private MobCategory[] category = new MobCategory[0];
        private LevelChunk[] chunk = new LevelChunk[0];
        private boolean[] costed = new boolean[0];
        private double[] charge = new double[0];

        private void ensure(int length) {
            if (this.entities.length >= length) return;
            // Grows by a quarter past the request. For example, 1000 becomes 1250. The arrays are
            // replaced without copying.
            int grown = length + (length >> 2);
            this.entities = new Entity[grown];
            this.category = new MobCategory[grown];
            this.chunk = new LevelChunk[grown];
            this.costed = new boolean[grown];
            this.charge = new double[grown];
        }
    }

    /**
     * The whole census, classified in parallel and folded in order. Returns null, leaving the census to vanilla, when
     * the level is not eligible or there are fewer than {@link #minCensusEntities} entities.
     */
    public static NaturalSpawner.SpawnState census(Census census, ServerLevel level, int spawnableChunks, Iterable<Entity> source, NaturalSpawner.ChunkGetter getter, LocalMobCapCalculator caps) {
        if (!eligible(level)) return null;

        // Copy the entities into the reusable array, growing it as needed.
        int count = 0;
        Entity[] entities = census.entities;
        for (Entity entity : source) {
            if (count == entities.length) {
                // ensure does not copy, so the entities gathered so far are copied over here.
                census.ensure(count + 1);
                Entity[] grown = census.entities;
                System.arraycopy(entities, 0, grown, 0, count);
                entities = grown;
            }
            entities[count++] = entity;
        }
        // Below the threshold the copy is discarded and the census is left to vanilla.
        if (count < NaturalSpawns.minCensusEntities) {
            // Left to vanilla; clear the copy so the reused array does not keep the entities reachable.
            Arrays.fill(entities, 0, count, null);
            return null;
        }
        census.ensure(count);

        long started = Util.getNanos();
        int limit = count;
        Entity[] all = census.entities;
        MobCategory[] category = census.category;
        LevelChunk[] chunk = census.chunk;
        boolean[] costed = census.costed;
        double[] charge = census.charge;

        ChunkMap chunks = level.getChunkSource().chunkMap;
        SkeinPool pool = Skein.pool();
        // Same split as planning, with at least 64 entities per slice. For example, 5000 entities
        // and 8 threads gives 157 per slice and 32 slices.
        int slice = Math.max(64, limit / (pool.size() * 4) + 1);
        int slices = (limit + slice - 1) / slice;
        @SuppressWarnings("unchecked")
        Long2ObjectOpenHashMap<List<ServerPlayer>>[] near = new Long2ObjectOpenHashMap[slices];
        long[] nanos = new long[slices];
        DeferredBuffer[] local = new DeferredBuffer[slices];

        pool.invokeAll(slices, index -> {
            long clock = Util.getNanos();
            DeferredBuffer side = new DeferredBuffer();
            local[index] = side;
            Long2ObjectOpenHashMap<List<ServerPlayer>> cached = new Long2ObjectOpenHashMap<>();
            near[index] = cached;
            Found found = new Found();
            TickContext.State previous = TickContext.enter(level, true, side);
            try {
                int start = index * slice;
                int end = Math.min(limit, start + slice);
                for (int i = start; i < end; i++) {
                    // Cleared first so that an entity skipped below stays out of the fold, and no
                    // value from an earlier census survives.
                    category[i] = null;
                    Entity entity = all[i];
                    // Persistent mobs are not counted toward the census.
                    if (entity instanceof Mob mob && (mob.isPersistenceRequired() || mob.requiresCustomPersistence())) continue;

                    MobCategory kind = entity.getClassification(true);
                    if (kind == MobCategory.MISC) continue;

                    BlockPos pos = entity.blockPosition();
                    // Reset so that a getter which never calls back leaves null, and the entity is
                    // skipped.
                    found.chunk = null;
                    getter.query(ChunkPos.pack(pos), found);
                    LevelChunk owner = found.chunk;
                    if (owner == null) continue;

                    MobSpawnSettings.MobSpawnCost cost = NaturalSpawnerInvoker.skein$getRoughBiome(pos, owner).getMobSettings().getMobSpawnCost(entity.getType());
                    costed[i] = cost != null;
                    charge[i] = cost != null ? cost.charge() : 0;
                    chunk[i] = owner;
                    category[i] = kind;

                    if (entity instanceof Mob) {
                        long packed = owner.getPos().pack();
                        // Player lists are gathered only for mobs, since only mobs are added to
                        // the local caps in the fold.
                        if (!cached.containsKey(packed)) cached.put(packed, chunks.getPlayersCloseForSpawning(owner.getPos()));
                    }
                }
            } finally {
                TickContext.exit(previous);
                nanos[index] = Util.getNanos() - clock;
            }
        });

        // Drain deferred effects in slice order, after the barrier.
        for (DeferredBuffer buffer : local) {
            if (buffer != null && !buffer.isEmpty()) buffer.drain(level);
        }

        long work = 0;
        for (long n : nanos) work += n;
        long parallelWall = Util.getNanos() - started;

        // Merge the workers' player lists into the cap calculator's cache, never replacing an existing entry.
        Long2ObjectMap<List<ServerPlayer>> cache = ((LocalMobCapCalculatorAccessor) caps).skein$playersNearChunk();
        // Slices are merged in index order, so with putIfAbsent the earliest slice's list wins,
        // and entries already in the cache are kept.
        for (Long2ObjectOpenHashMap<List<ServerPlayer>> mine : near) {
            if (mine == null) continue;
            for (var entry : mine.long2ObjectEntrySet()) cache.putIfAbsent(entry.getLongKey(), entry.getValue());
        }

        // Folded in entity order.
        var potential = new PotentialCalculator();
        var counts = new Object2IntOpenHashMap<MobCategory>();
        // The fold runs sequentially in entity order, so potential charges and local caps are
        // added in a fixed order whatever the slice timing was.
        for (int i = 0; i < limit; i++) {
            MobCategory kind = category[i];
            if (kind == null) continue;

            Entity entity = all[i];
            if (costed[i]) potential.addCharge(entity.blockPosition(), charge[i]);
            if (entity instanceof Mob) caps.addMob(chunk[i].getPos(), kind);
            counts.addTo(kind, 1);
        }

        // Only the object references that would keep entities and chunks reachable are cleared;
        // the other arrays are overwritten before they are next read.
        Arrays.fill(all, 0, limit, null);
        Arrays.fill(chunk, 0, limit, null);

        long wall = Util.getNanos() - started;
        TickMetrics.recordPhaseWall(TickMetrics.Phase.SPAWNING, wall);
        // Work is the summed worker time plus the serial time outside the parallel section.
        TickMetrics.recordPhaseWork(TickMetrics.Phase.SPAWNING, work + (wall - parallelWall));
        return SpawnStateInvoker.skein$create(spawnableChunks, counts, potential, caps);
    }

    private static final class Found implements Consumer<LevelChunk> {
        LevelChunk chunk;
        @Override public void accept(LevelChunk chunk) { this.chunk = chunk; }
    }
}
