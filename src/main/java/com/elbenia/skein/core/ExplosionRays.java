package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EntityBasedExplosionDamageCalculator;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Casts an explosion's rays in parallel slices on the pool, and gathers the exposure of the
 * non-living entities near it the same way.
 */
public final class ExplosionRays {

    private ExplosionRays() {}

    /** Rays handed to one worker slice. */
    private static final int SLICE = 64;

    /** How many explosions have been cast in parallel. */
    private static final LongAdder CASTS = new LongAdder();

    /** Set once the explosion loop hook has been installed. */
    private static volatile boolean loopHooked;

    /**
     * Counts only casts that passed the chunk check in cast(); casts that returned null are not
     * counted.
     */
    public static long casts() { return CASTS.sum(); }

    public static void markLoopHooked() { loopHooked = true; }

    /** Whether the explosion loop hook has been installed. */
    public static boolean loopHooked() { return loopHooked; }

    /** The cells on the surface of a 16³ cube: 16³ minus the 14³ inside. */
    public static final int RAYS =
            16 * 16 * 16 - (16 - 2) * (16 - 2) * (16 - 2); // 1352

    /** Unit direction of each ray. */
    private static final double[] DIR_X = new double[RAYS];
    private static final double[] DIR_Y = new double[RAYS];
    private static final double[] DIR_Z = new double[RAYS];

    static {
        // One ray per cell on the surface of the 16³ cube, in loop order, pointing from the
        // cube's centre through the cell.
        int r = 0;
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i == 0 || i == 15 || j == 0 || j == 15 || k == 0 || k == 15) {
                        // Maps the cell index 0..15 onto -1..1 in float arithmetic before
                        // normalising: i=0 gives -1, i=15 gives 1, i=7 gives about -0.067.
                        double dx = i / 15.0F * 2.0F - 1.0F;
                        double dy = j / 15.0F * 2.0F - 1.0F;
                        double dz = k / 15.0F * 2.0F - 1.0F;
                        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        DIR_X[r] = dx / len;
                        DIR_Y[r] = dy / len;
                        DIR_Z[r] = dz / len;
                        r++;
                    }
                }
            }
        }
        // 16³ minus 14³ is 4096 - 2744 = 1352; any other count would leave DIR_* entries unset or
        // overrun them.
        if (r != RAYS) throw new IllegalStateException("explosion ray table has " + r + " rays");
    }

    /**
     * Whether an explosion here may be cast in parallel — {@link Hooks.Feature#EXPLOSION_RAYS}.
     *
     * <p>Only the stock calculator is accepted, and the entity-based one when the source is
     * exactly primed TNT or a creeper.
     */
    public static boolean eligible(Level level, ExplosionDamageCalculator calculator, Entity source) {
        if (!SkeinConfig.Live.parallelExplosionRays) return false;
        if (!Hooks.allows(Hooks.Feature.EXPLOSION_RAYS)) return false;
        if (level.isClientSide() || level.isDebug()) return false;
        // One worker buys nothing over the plain loop.
        if (Skein.pool() == null || Skein.pool().size() < 2) return false;
        if (DimensionTicker.isQuarantined(level)) return false;
        Class<?> c = calculator.getClass();
        // Exact class comparison, so subclasses of either calculator are refused even if they
        // behave the same.
        if (c == ExplosionDamageCalculator.class) return true;
        if (c == EntityBasedExplosionDamageCalculator.class && source != null) {
            Class<?> s = source.getClass();
            return s == PrimedTnt.class || s == Creeper.class;
        }
        return false;
    }

    /**
     * Casts every ray of the explosion in slices on the pool and returns the blocks they hit, or
     * {@code null} when a chunk the rays can reach is not fully loaded.
     */
    public static Hits cast(Explosion explosion, Level level, ExplosionDamageCalculator calc,
                            double cx, double cy, double cz, float power) {
        // Example: power 4 gives a span of 8, so chunks from floor(cx)-8 to floor(cx)+8 must be at
        // full status before any ray runs.
        int span = rayReach(power);
        int ox = Mth.floor(cx) - span;
        int oz = Mth.floor(cz) - span;
        if (!published(level, ox, oz, ox + 2 * span, oz + 2 * span)) return null;

        CASTS.increment();
        RandomSource random = level.getRandom() instanceof SkeinRandom s ? s.current()
                                                                        : level.getRandom();
        // Each ray's starting power, drawn in ray order.
        float[] rayPowers = new float[RAYS];
        if (BulkRandom.confined(level)) {
            BulkRandom.nextFloats(random, rayPowers);
        } else {
            for (int i = 0; i < RAYS; i++) rayPowers[i] = random.nextFloat();
        }
        // Starting power ranges from 0.7 to 1.3 times power. Example: power 4 and a draw of 0.5
        // give 4.0. The 1.3 ceiling is what rayReach allows for.
        for (int i = 0; i < RAYS; i++) rayPowers[i] = power * (0.7F + rayPowers[i] * 0.6F);

        // Slices of consecutive rays, in ray order.
        int slices = (RAYS + SLICE - 1) / SLICE;
        LongArrayList[] found = new LongArrayList[slices];
        DeferredBuffer[] captured = new DeferredBuffer[slices];

        // Each task writes only found[s] and captured[s], so the arrays need no locking.
        Skein.pool().invokeAll(slices, s -> {
            DeferredBuffer deferred = new DeferredBuffer();
            captured[s] = deferred;
            // The slice runs with its own buffer as context. The finally block restores the prior
            // context even when castSlice throws.
            TickContext.State prior = TickContext.enter(level, true, deferred);
            try {
                found[s] = castSlice(explosion, level, calc, cx, cy, cz, rayPowers,
                        s * SLICE, Math.min(RAYS, (s + 1) * SLICE));
            } finally {
                TickContext.exit(prior);
            }
        });

        // What the slices deferred goes to the caller's buffer when it is deferring itself,
        // otherwise it is applied here.
        DeferredBuffer own = TickContext.deferring() ? TickContext.buffer() : null;
        // Buffers are handled in slice order, so deferred effects keep ray order whichever slice
        // finished first.
        for (DeferredBuffer deferred : captured) {
            if (deferred == null || deferred.isEmpty()) continue;
            if (own != null) deferred.transferTo(own);
            else deferred.drain(level);
        }
        // The same corner castSlice uses for its visited bits.
        return new Hits(found, (int) Math.floor(cx) - 8, (int) Math.floor(cy) - 8, (int) Math.floor(cz) - 8);
    }

    public interface Exposed {
        Exposure skein$exposure();
    }

    /**
     * What a cast found, one {@link LongArrayList} per slice, in ray order, together with the
     * corner of the 16³ cube centred on the blast.
     */
    public static final class Hits {
        private final LongArrayList[] slices;
        private final int minX;
        private final int minY;
        private final int minZ;

        private Hits(LongArrayList[] slices, int minX, int minY, int minZ) {
            this.slices = slices;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
        }

        /** Appends in ray order. A block struck more than once is appended once. */
        public void addTo(ObjectArrayList<BlockPos> toBlow) {
            // Upper bound; duplicates removed below only make it larger than needed.
            int n = 0;
            for (LongArrayList s : slices) n += s.size();
            toBlow.ensureCapacity(toBlow.size() + n);
            // One bit per block of the cube around the blast; positions outside it go to a hash set.
            final long[] seen = new long[64];
            LongOpenHashSet outside = null;
            for (LongArrayList s : slices) {
                // The backing array can be longer than the list, so reads stop at size().
                long[] elements = s.elements();
                for (int i = 0, m = s.size(); i < m; i++) {
                    long pos = elements[i];
                    int x = BlockPos.getX(pos);
                    int y = BlockPos.getY(pos);
                    int z = BlockPos.getZ(pos);
                    if (inCube(x, y, z, minX, minY, minZ)) {
                        if (!firstInCube(seen, x, y, z, minX, minY, minZ)) continue;
                    } else if (!(outside == null ? (outside = new LongOpenHashSet()).add(pos)
                                : outside.add(pos))) {
                        continue;
                    }
                    toBlow.add(new BlockPos(x, y, z));
                }
            }
        }
    }

    /** Whether the position lies in the 16³ cube starting at the given corner. */
    private static boolean inCube(int x, int y, int z, int minX, int minY, int minZ) {
        // Offsets are taken as longs and OR'd together. The result shifted right by 4 is zero only
        // when every offset lies in 0..15, because a negative offset sets high bits. Example: x -
        // minX = -1 fails.
        return ((long) x - minX | (long) y - minY | (long) z - minZ) >>> 4 == 0L;
    }

    /**
     * Marks the position in {@code seen} and tells whether it was unmarked before. Positions
     * outside the cube always count as first.
     */
    private static boolean firstInCube(long[] seen, int x, int y, int z, int minX, int minY, int minZ) {
        long dx = (long) x - minX;
        long dy = (long) y - minY;
        long dz = (long) z - minZ;
        if ((dx | dy | dz) >>> 4 != 0L) {
            return true;
        }
        // index = dx + 16·dy + 256·dz, in 0..4095. Example: (3, 1, 2) gives 531, which is word 8.
        // Java masks the shift to 531 & 63 = 19, the bit inside that word.
        int index = (int) (dx | dy << 4 | dz << 8);
        long bit = 1L << index;
        int word = index >>> 6;
        if ((seen[word] & bit) != 0L) {
            return false;
        }
        seen[word] |= bit;
        return true;
    }

    private static LongArrayList castSlice(
        Explosion explosion, Level level, ExplosionDamageCalculator calc,
        double cx, double cy, double cz, float[] rayPowers, int from, int to
    ) {
        LongArrayList found = new LongArrayList(256);
        final int minX = (int) Math.floor(cx) - 8;
        final int minY = (int) Math.floor(cy) - 8;
        final int minZ = (int) Math.floor(cz) - 8;
        // One bit per block of the cube around the blast, so a block is recorded once per slice.
        final long[] visited = new long[64];
        // The first four chunks this slice's rays walk through, kept at hand.
        long[] cachedKeys = new long[4];
        LevelChunk[] cachedChunks = new LevelChunk[4];
        int cached = 0;

        for (int r = from; r < to; r++) {
            double dx = DIR_X[r];
            double dy = DIR_Y[r];
            double dz = DIR_Z[r];
            float power = rayPowers[r];
            double px = cx;
            double py = cy;
            double pz = cz;
            while (power > 0.0F) {
                BlockPos pos = BlockPos.containing(px, py, pz);
                BlockState state;
                // Outside the valid bounds the block reads as void air, and the loop then stops at
                // the world-bounds check below.
                if (level.isInValidBounds(pos)) {
                    int chunkX = pos.getX() >> 4;
                    int chunkZ = pos.getZ() >> 4;
                    long key = ChunkPos.pack(chunkX, chunkZ);
                    LevelChunk chunk = null;
                    for (int i = 0; i < cached; i++) {
                        if (cachedKeys[i] == key) {
                            chunk = cachedChunks[i];
                            break;
                        }
                    }
                    if (chunk == null) {
                        // published() already confirmed these chunks are at full status before the
                        // slices started.
                        chunk = level.getChunk(chunkX, chunkZ);
                        if (cached < cachedChunks.length) {
                            cachedKeys[cached] = key;
                            cachedChunks[cached++] = chunk;
                        }
                    }
                    state = chunk.getBlockState(pos);
                } else {
                    state = Blocks.VOID_AIR.defaultBlockState();
                }
                FluidState fluid = state.getFluidState();
                if (!level.isInWorldBounds(pos)) break;

                Optional<Float> resistance = calc.getBlockExplosionResistance(explosion, level, pos, state, fluid);
                if (resistance.isPresent()) {
                    // Example: resistance 6 costs (6 + 0.3) · 0.3 = 1.89 power; resistance 0 costs
                    // 0.09.
                    power -= (resistance.get() + 0.3F) * 0.3F;
                }
                // A block is only recorded while power is still left after its resistance has been
                // paid.
                if (power > 0.0F && calc.shouldBlockExplode(explosion, level, pos, state, power)) {
                    // Positions outside the cube always count as first, so they may repeat within
                    // a slice; addTo drops the repeats through its hash set.
                    if (firstInCube(visited, pos.getX(), pos.getY(), pos.getZ(), minX, minY, minZ))
                        found.add(pos.asLong());
                }
                // Each step moves 0.3 blocks along the ray and costs 0.22500001 power.
                px += dx * 0.3F;
                py += dy * 0.3F;
                pz += dz * 0.3F;
                // With at most 1.3·power to spend and 0.3 blocks per 0.225 power, a ray travels at
                // most 1.3·power / 0.225 · 0.3 blocks, which is what rayReach bounds.
                power -= 0.22500001F;
            }
        }
        return found;
    }

    /**
     * The exposure of the non-living entities near a blast, gathered in parallel, or
     * {@code null} when a chunk under them is not fully loaded.
     */
    public static Exposure exposure(Explosion explosion, Level level, Vec3 centre, List<Entity> touching) {
        // The range covers the centre and every touching box, widened by one block when checked.
        int minX = Mth.floor(centre.x);
        int minZ = Mth.floor(centre.z);
        int maxX = minX;
        int maxZ = minZ;
        for (int i = 0; i < touching.size(); i++) {
            AABB box = touching.get(i).getBoundingBox();
            minX = Math.min(minX, Mth.floor(box.minX));
            minZ = Math.min(minZ, Mth.floor(box.minZ));
            maxX = Math.max(maxX, Mth.floor(box.maxX));
            maxZ = Math.max(maxZ, Mth.floor(box.maxZ));
        }
        if (!published(level, minX - 1, minZ - 1, maxX + 1, maxZ + 1)) return null;
        int n = 0;
        for (int i = 0; i < touching.size(); i++)
            if (!(touching.get(i) instanceof LivingEntity)) n++;
        Entity[] entities = new Entity[n];
        AABB[] boxes = new AABB[n];
        float[] seen = new float[n];
        for (int i = 0, j = 0; i < touching.size(); i++) {
            Entity entity = touching.get(i);
            if (!(entity instanceof LivingEntity)) {
                entities[j] = entity;
                boxes[j] = entity.getBoundingBox();
                j++;
            }
        }
        // The answers hold only while the level's block epoch stays at this value.
        long epoch = ((SkeinLevel) level).skein$blockEpoch();
        // With zero or one entity the pool is skipped and the value is computed on this thread.
        if (n < 2) {
            for (int i = 0; i < n; i++)
                seen[i] = ServerExplosion.getSeenPercent(centre, entities[i]);
            return new Exposure(entities, boxes, seen, epoch, centre);
        }

        // Each task writes only its own index.
        DeferredBuffer[] captured = new DeferredBuffer[n];
        Skein.pool().invokeAll(n, s -> {
            DeferredBuffer deferred = new DeferredBuffer();
            captured[s] = deferred;
            TickContext.State prior = TickContext.enter(level, true, deferred);
            try {
                seen[s] = ServerExplosion.getSeenPercent(centre, entities[s]);
            } finally {
                TickContext.exit(prior);
            }
        });
        DeferredBuffer own = TickContext.deferring() ? TickContext.buffer() : null;
        for (DeferredBuffer deferred : captured) {
            if (deferred == null || deferred.isEmpty()) continue;
            if (own != null) deferred.transferTo(own);
            else deferred.drain(level);
        }
        return new Exposure(entities, boxes, seen, epoch, centre);
    }

    /**
     * {@link ServerExplosion#getSeenPercent}'s answers for one blast's entities, valid while the
     * block epoch and the centre are unchanged and each entity's box is where it was measured.
     */
    public static final class Exposure {
        private final Entity[] entities;
        private final AABB[] boxes;
        private final float[] seen;
        private final long epoch;
        private final Vec3 centre;

        private Exposure(
            Entity[] entities, AABB[] boxes, float[] seen, long epoch, Vec3 centre
        ) {
            this.entities = entities;
            this.boxes = boxes;
            this.seen = seen;
            this.epoch = epoch;
            this.centre = centre;
        }

        /**
         * The gathered exposure for {@code entity}, or {@link Float#NaN} when the epoch or centre
         * changed, the entity was not gathered, or its box has moved.
         */
        public float lookup(Level level, Vec3 centre, Entity entity) {
            // The centre is compared by value and entities by identity; any mismatch means
            // recompute.
            if (((SkeinLevel) level).skein$blockEpoch() != this.epoch || !centre.equals(this.centre))
                return Float.NaN;
            for (int i = 0; i < this.entities.length; i++) {
                if (this.entities[i] != entity) continue;
                return entity.getBoundingBox().equals(this.boxes[i]) ? this.seen[i] : Float.NaN;
            }
            return Float.NaN;
        }
    }

    /** How many blocks from the centre a ray of this radius can reach, plus one. */
    static int rayReach(float radius) {
        // Example: radius 4 gives 5.2 / 0.22500001 · 0.3 ≈ 6.93, ceil 7, plus one is 8.
        return Mth.ceil(radius * 1.3F / 0.22500001F * 0.3F) + 1;
    }

    /** Whether every chunk covering the given block range is loaded and at full status. */
    static boolean published(Level level, int minX, int minZ, int maxX, int maxZ) {
        // Any other chunk source counts as not loaded, so parallel work is never done on it.
        if (level.getChunkSource() instanceof ServerChunkCache cache) {
            ChunkMap map = cache.chunkMap;
            // Lower ticket levels are stronger, so a level numerically above FULL's means the
            // chunk is not held at full status.
            int full = ChunkLevel.byStatus(ChunkStatus.FULL);
            // Arithmetic shift floors negative coordinates: -1 >> 4 is chunk -1, not 0.
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                    ChunkHolder holder = map.getVisibleChunkIfPresent(ChunkPos.pack(cx, cz));
                    if (holder == null || holder.getTicketLevel() > full
                            || holder.getChunkIfPresent(ChunkStatus.FULL) == null) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
