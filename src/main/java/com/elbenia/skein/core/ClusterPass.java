package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Ticks a partition's entities in parallel: {@link EntityLevels} groups them into levels of clusters,
 * each level is split into slices across the pool, and the mutations every slice deferred are drained
 * on the calling thread before the next level runs. Entities that {@link #isolate} cannot prove
 * self-contained are left in {@link #others}.
 */
public final class ClusterPass {
    /** The narrowest slice handed to one worker. */
    private static final int MIN_SLICE = 16;

    /** Entities per worker below which a level is not worth splitting further. */
    private static final int MIN_WIDTH_PER_WORKER = 2;

    /** Groups the entities into levels of clusters that can tick side by side. */
    private final EntityLevels levels = new EntityLevels();

    /** One deferred buffer per in-flight slice, reused across levels and ticks. */
    private final List<DeferredBuffer> buffers = new ArrayList<>();

    /**
     * Returns the live list, not a copy.
     */
    public List<Entity> snapshot() {
        return snapshot;
    }

    private final List<Entity> snapshot = new ArrayList<>();

    /**
     * The entities {@link #isolate} kept: every chunk they can reach is entity-ticking and no entity in
     * {@link #others} is within their reach.
     */
    public List<Entity> candidates() {
        return candidates;
    }

    private final List<Entity> candidates = new ArrayList<>();

    /** The entities that could not be isolated, including every candidate {@link #isolate} rejected. */
    public List<Entity> others() {
        return others;
    }

    private final List<Entity> others = new ArrayList<>();

    /** Positions of {@link #others}, for the proximity test in {@link #isolate}. */
    private final PointGrid outsiders = new PointGrid();

    /**
     * {@link #isolate(java.util.function.LongPredicate, double)} against the level's entity-ticking
     * status.
     */
    public void isolate(ServerLevel level, double r) {
        BlockPos.MutableBlockPos probe = this.probe;
        // A chunk key becomes the block at its minimum corner (chunk x shifted left by 4); the
        // probe is reused so each call allocates nothing, and y is 0 because the status is per
        // chunk.
        isolate(c -> level.isPositionEntityTicking(probe.set(ChunkPos.getX(c) << 4, 0, ChunkPos.getZ(c) << 4)), r);
    }

    /**
     * Moves every candidate that may reach a chunk {@code entityTicking} rejects, or come near an entity in
     * {@link #others}, over to {@link #others}. Ordinary throwables are tested along their swept path when
     * {@code exactProjectileIsolation} is on; everything else against a radius of {@code r}.
     */
    public void isolate(java.util.function.LongPredicate entityTicking, double r) {
        // With no candidates there is nothing to move, and the grid and hitbox index are not
        // built.
        if (candidates.isEmpty()) return;
        boolean peel = !others.isEmpty();
        // The grid and hitbox index hold only the entities in others at this point; candidates
        // moved to others during the loop below are not added, so the kept ones are tested against
        // them by another pass.
        if (peel) outsiders.build(others, r);
        boolean exact = SkeinConfig.Live.exactProjectileIsolation;
        if (peel) indexHitboxes();
        // Widens each chunk test by the widest half-width, so an entity whose box reaches past its
        // position into a neighbouring chunk still sees that chunk.
        double look = widestHitbox();
        ticking.clear();
        int kept = 0;
        for (int i = 0; i < candidates.size(); i++) {
            Entity e = candidates.get(i);
            // A throwable is tested by the box it sweeps this tick instead of by a radius.
            boolean rejected;
            if (exact && ProjectileQueries.ordinaryThrowable(e)) {
                setPath(e);
                PathTest p = pathTest;
                // A NaN or infinite bound makes the sum non-finite, so one check covers all four.
                rejected = !Double.isFinite(p.minX + p.maxX + p.minZ + p.maxZ)
                    || !allTicking(entityTicking, p.minX - look, p.minZ - look, p.maxX + look, p.maxZ + look)
                    || peel && mayHitOutsider();
            } else {
                // Example: r = 3 and look = 0.5 give m = 3.5, so every chunk touching x ± 3.5 and
                // z ± 3.5 must be entity-ticking.
                double x = e.getX(), z = e.getZ(), m = r + look;
                rejected = tooFast(e)
                    || !allTicking(entityTicking, x - m, z - m, x + m, z + m)
                    || peel && outsiders.anyWithin(x, e.getY(), z, r + hitboxReach);
            }
            // Kept entities are compacted to the front in their original order; the tail is
            // trimmed below.
            if (rejected) others.add(e);
            else candidates.set(kept++, e);
        }
        boolean moved = kept < candidates.size();
        while (candidates.size() > kept) candidates.remove(candidates.size() - 1);
        if (moved) isolate(entityTicking, r);
    }

    /** Half the widest entity type in the registry, capped at 16 blocks; computed once. */
    private static volatile double widestHitbox = -1;

    /**
     * -1 means not yet computed; threads racing here compute the same value, and the volatile
     * write publishes it.
     */
    private static double widestHitbox() {
        double w = widestHitbox;
        if (w < 0) {
            w = 0;
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                w = Math.max(w, type.getDimensions().width() * 0.5);
            }
            w = Math.min(w, 16);
            widestHitbox = w;
        }
        return w;
    }

    /**
     * Stores the bounding box of every entity in {@link #others}, parts included, in {@link #hitboxes} as
     * {@code [minX, minY, minZ, maxX, maxY, maxZ]}, and records in {@link #hitboxReach} how far any of the
     * boxes reaches from its entity's position.
     */
    private void indexHitboxes() {
        int n = others.size();
        // Grows to n * 6 or double the old length, whichever is larger; example: n = 100 needs 600
        // > 384, so the array becomes max(600, 768) = 768.
        if (hitboxes.length < n * 6) hitboxes = new double[Math.max(n * 6, hitboxes.length * 2)];
        double reach = 0;
        for (int i = 0; i < n; i++) {
            Entity e = others.get(i);
            AABB b = e.getBoundingBox();
            double minX = b.minX, minY = b.minY, minZ = b.minZ, maxX = b.maxX, maxY = b.maxY, maxZ = b.maxZ;
            // Parts are folded into one box enclosing the entity and all of its parts.
            PartEntity<?>[] parts = e.isMultipartEntity() ? e.getParts() : null;
            if (parts != null) {
                for (PartEntity<?> part : parts) {
                    AABB pb = part.getBoundingBox();
                    minX = Math.min(minX, pb.minX);
                    minY = Math.min(minY, pb.minY);
                    minZ = Math.min(minZ, pb.minZ);
                    maxX = Math.max(maxX, pb.maxX);
                    maxY = Math.max(maxY, pb.maxY);
                    maxZ = Math.max(maxZ, pb.maxZ);
                }
            }
            // Row i lines up with others.get(i), which is the index PathTest receives.
            int at = i * 6;
            hitboxes[at] = minX;
            hitboxes[at + 1] = minY;
            hitboxes[at + 2] = minZ;
            hitboxes[at + 3] = maxX;
            hitboxes[at + 4] = maxY;
            hitboxes[at + 5] = maxZ;
            double x = e.getX(), y = e.getY(), z = e.getZ();
            // The largest distance from any position to a face of its box, across all of others.
            reach = Math.max(reach, Math.max(Math.max(x - minX, maxX - x),
                Math.max(Math.max(y - minY, maxY - y), Math.max(z - minZ, maxZ - z))));
        }
        hitboxReach = reach;
    }

    private static final double HIT_INFLATION = 0.3;
    private static final double PATH_ALLOWANCE = 0.25;

    /** Sets {@link #pathTest} to the padded box the projectile sweeps with its current motion. */
    private void setPath(Entity v) {
        Vec3 m = v.getDeltaMovement();
        double x = v.getX(), y = v.getY(), z = v.getZ();
        // Together the two constants pad each side of the swept box by 0.55 blocks.
        double pad = HIT_INFLATION + PATH_ALLOWANCE;
        PathTest p = pathTest;
        // Spans start and end of this tick's motion; example: x = 10 and m.x = -3 give minX = 6.45
        // and maxX = 10.55.
        p.minX = Math.min(x, x + m.x) - pad; p.minY = Math.min(y, y + m.y) - pad; p.minZ = Math.min(z, z + m.z) - pad;
        p.maxX = Math.max(x, x + m.x) + pad; p.maxY = Math.max(y, y + m.y) + pad; p.maxZ = Math.max(z, z + m.z) + pad;
    }

    /**
     * Whether any box in {@link #hitboxes} near the swept path overlaps it; true when the path is not
     * finite.
     */
    private boolean mayHitOutsider() {
        PathTest p = pathTest;
        double cx = (p.minX + p.maxX) * 0.5, cy = (p.minY + p.maxY) * 0.5, cz = (p.minZ + p.maxZ) * 0.5;
        // The cube around the box's centre with its largest half-extent encloses it, so the grid
        // query finds every nearby position and PathTest then checks exact overlap.
        double half = Math.max(p.maxX - cx, Math.max(p.maxY - cy, p.maxZ - cz));
        if (!Double.isFinite(half) || !Double.isFinite(cx) || !Double.isFinite(cy) || !Double.isFinite(cz)) {
            return true;
        }
        // The small extra radius keeps boxes that only touch the query's edge.
        return outsiders.anyWithin(cx, cy, cz, half + hitboxReach + 1.0e-3, p);
    }

    /** Entity-ticking status per chunk, memoized for one pass: 0 unknown, 1 ticking, 2 not ticking. */
    private final Long2ByteOpenHashMap ticking = new Long2ByteOpenHashMap();

    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    /** The projectile's swept box, set by {@link #setPath}. */
    private final PathTest pathTest = new PathTest();

    /** Six values per entity in {@link #others}; see {@link #indexHitboxes}. */
    private double[] hitboxes = new double[384];
    private double hitboxReach;

    /** Whether the box at an index of {@link #hitboxes} overlaps the swept path. */
    private final class PathTest implements IntPredicate {
        double minX, minY, minZ, maxX, maxY, maxZ;

        @Override
        public boolean test(int i) {
            double[] h = hitboxes;
            int j = i * 6;
            // Bounds are inclusive: boxes that only touch count as overlapping.
            return h[j] <= maxX && h[j + 3] >= minX
                && h[j + 1] <= maxY && h[j + 4] >= minY
                && h[j + 2] <= maxZ && h[j + 5] >= minZ;
        }
    }

    /** Speed above which an entity that can merge is never isolated. */
    private static final double FAST = 2.0;

    private boolean allTicking(java.util.function.LongPredicate entityTicking, double minX, double minZ, double maxX, double maxZ) {
        // Flooring before the shift gives the chunk for negative coordinates too: -0.5 floors to
        // -1, and -1 >> 4 is chunk -1.
        int x0 = net.minecraft.util.Mth.floor(minX) >> 4, x1 = net.minecraft.util.Mth.floor(maxX) >> 4;
        int z0 = net.minecraft.util.Mth.floor(minZ) >> 4, z1 = net.minecraft.util.Mth.floor(maxZ) >> 4;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            long chunk = ChunkPos.pack(x, z);
            byte v = ticking.get(chunk);
            if (v == 0) {
                // Each chunk's status is asked of the predicate at most once per isolate call.
                v = entityTicking.test(chunk) ? (byte) 1 : 2;
                ticking.put(chunk, v);
            }
            if (v != 1) return false;
        }
        return true;
    }

    private static boolean tooFast(Entity e) {
        // Only entities that can merge are held back for their speed.
        return SkeinConfig.Live.clusterRadius(e.getType()) > 0 && mayMerge(e)
            && e.getDeltaMovement().lengthSqr() > FAST * FAST;
    }

    /** False for an entity that declares it may not merge. */
    private static boolean mayMerge(Entity e) {
        return !(e instanceof SkeinMergeable m) || m.skein$mayMerge();
    }

    /**
     * The cluster reach of an entity: its type's cluster radius plus twice its current speed and a small
     * margin, or the bare radius (at least 0) when the radius is not positive or it may not merge.
     */
    private static double reachOf(Entity e) {
        double r = SkeinConfig.Live.clusterRadius(e.getType());
        if (r <= 0 || !mayMerge(e)) return Math.max(0.0, r);
        // Example: radius 2 and speed 0.5 give 2 + 1.0 + 0.1 = 3.1.
        return r + 2.0 * e.getDeltaMovement().length() + 0.1;
    }

    /**
     * Ticks {@code all} level by level across the pool. Returns {@code false}, leaving the caller to tick
     * them serially, when there is no pool, fewer than two entities, or no levels were built.
     */
    public boolean run(ServerLevel level, List<Entity> all, Consumer<Entity> tick) {
        SkeinPool pool = Skein.pool();
        if (pool == null || all.size() < MIN_WIDTH_PER_WORKER) return false;

        // Example: 100 entities on 4 workers give a budget of 100 / 8 = 12; the max(1, …) guards a
        // pool reporting no workers.
        long slot = all.size() / Math.max(1, MIN_WIDTH_PER_WORKER * (long) pool.size());
        int budget = (int) Math.min(Integer.MAX_VALUE, slot);
        int levels = this.levels.build(all, ClusterPass::reachOf, budget);
        if (levels <= 0) return false;

        int[] order = this.levels.order();
        int[] start = this.levels.levelStart();

        java.util.concurrent.atomic.AtomicReference<Throwable> escaped = new java.util.concurrent.atomic.AtomicReference<>();

        int tasks = 0;
        int parked = 0;
        int ticked = 0;
        for (int lvl = 0; lvl < levels; lvl++) {
            int from = start[lvl], to = start[lvl + 1], size = to - from;
            if (size <= 0) continue;
            ticked += size;
            // Example: 1000 entities on 4 workers give slice 62 and split 17; 20 entities give
            // slice 16 and split 2.
            int slice = Math.max(MIN_SLICE, size / Math.max(1, pool.size() * 4));
            int split = (size + slice - 1) / slice;
            // Makes sure buffers holds an entry for every slice index before any task reads it.
            buffer(split - 1);
            tasks += split;
            long levelStart = net.minecraft.util.Util.getNanos();
            // Each task writes only to its own buffer, so no buffer is shared between slices.
            pool.invokeAll(split, i -> {
                int s = from + i * slice;
                runSlice(level, all, order, s, Math.min(s + slice, to), tick, buffers.get(i), escaped);
            });
            TickMetrics.recordPhaseWall(TickMetrics.Phase.ENTITIES, net.minecraft.util.Util.getNanos() - levelStart);

            // Spawns are held in `spawns` and applied only after the last level.
            TickContext.Local here = TickContext.local();
            // While draining, spawns are redirected into the held buffer; the previous value comes
            // back even if a drain throws.
            DeferredBuffer prev = here.heldSpawns;
            here.heldSpawns = spawns;
            try {
                // Buffers are drained in slice order, so a level's mutations are applied in the
                // same order every run.
                for (int i = 0; i < split; i++) parked += buffers.get(i).drain(level, spawns);
            } finally {
                here.heldSpawns = prev;
            }
            // A failure kept for rethrowing drops every pending mutation and crashes.
            Throwable thrown = escaped.get();
            // Checked after this level's buffers are drained; once a failure is kept, no later
            // level runs.
            if (thrown != null) {
                discard();
                throw new net.minecraft.ReportedException(net.minecraft.CrashReport.forThrowable(thrown,
                    "Exception ticking entity (Skein cluster tier)"));
            }
        }
        // Held spawns run only after every level has ticked and drained.
        parked += spawns.drain(level);
        TickMetrics.recordCluster(levels, tasks, ticked);
        return true;
    }

    private DeferredBuffer buffer(int i) {
        while (buffers.size() <= i) buffers.add(new DeferredBuffer());
        return buffers.get(i);
    }

    private void discard() {
        for (DeferredBuffer b : buffers) b.clear();
        spawns.clear();
    }

    /** Spawns held back from every slice, applied once after the last level. */
    private final DeferredBuffer spawns = new DeferredBuffer();

    private static void runSlice(ServerLevel level, List<Entity> all, int[] order, int from, int to,
        Consumer<Entity> tick, DeferredBuffer local, java.util.concurrent.atomic.AtomicReference<Throwable> escaped) {
        long sliceStart = net.minecraft.util.Util.getNanos();
        TickContext.Local access = TickContext.local();
        // Counter values at slice start, so only this slice's chunk access is recorded.
        long h = access.chunkHits, m = access.chunkMisses, ln = access.chunkLockNanos;
        // Routes this thread's deferred mutations into the slice's own buffer until exit restores
        // the previous state.
        TickContext.State prev = TickContext.enter(level, true, local, true);
        try {
            for (int i = from; i < to; i++) {
                Entity e = all.get(order[i]);
                access.ticking = e;
                try {
                    tick.accept(e);
                } catch (Throwable t) {
                    if (SkeinRefusal.in(t)) {
                        TickContext.resetBrackets();
                        SkeinRefusal.swallowed(e, t);
                    } else {
                        TickMetrics.recordFailure();
                        if (SkeinConfig.Live.crashPolicy == SkeinConfig.CrashPolicy.RETHROW) {
                            // Only the first failure across all slices is kept; returning ends
                            // this slice, while others finish their own.
                            escaped.compareAndSet(null, t);
                            return;
                        }
                        // Cleared before the next entity so its brackets do not carry over from
                        // the one that threw.
                        TickContext.resetBrackets();
                        Skein.LOGGER.error("Skein: {} threw during clustered entity tick in {}", e, level.dimension().identifier(), t);
                        Demotions.threw(e, level, t);
                    }
                }
            }
        } finally {
            access.ticking = null;
            TickContext.exit(prev);
            TickMetrics.recordChunkAccess(access.chunkHits - h, access.chunkMisses - m, access.chunkLockNanos - ln);
            TickMetrics.recordPhaseWork(TickMetrics.Phase.ENTITIES, net.minecraft.util.Util.getNanos() - sliceStart);
        }
    }
}
