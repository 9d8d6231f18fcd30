/*
 * Assigns a level to every entity in a list so that each level can run as one parallel step, and
 * exposes the result through order() and levelStart(). build reads every reach and then takes one
 * of three paths: a single shared level when no entity has positive reach, a neighbor scan over a
 * hashed cell table, or per-cell influence chains when under a quarter of the entities have reach.
 * Either scan assigns levels in list order, and a stable counting sort then groups the indices by
 * level. Every buffer is reused, so the arrays returned by the accessors are overwritten by the
 * next build.
 */
package com.elbenia.skein.core;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.entity.Entity;

/**
 * Levels entities for wavefront scheduling. Each entity gets a level one above the highest earlier
 * entity within reach, so no two entities on one level are within reach of each other. Entities are
 * bucketed into a hashed grid whose cells are twice the widest reach.
 */
public final class EntityLevels {

    /** Levels may not exceed a quarter of the entity count (but at least four are always allowed). */
    private static final double MAX_LEVEL_FRACTION = 0.25;

    /**
     * Positions by list index, stored during the level pass so that later entities can test
     * distance against earlier ones.
     */
    private double[] px = new double[1024], py = new double[1024], pz = new double[1024];
    /**
     * Zero-based level by list index; it must be written before insert and broadcast, because both
     * read it to compute suffix maxima.
     */
    private int[] level = new int[1024];
    private double[] reach = new double[1024];
    /**
     * Links each slot's chain from newest to oldest entry; -1 ends the chain.
     */
    private int[] next = new int[1024];
    /**
     * Highest level among an entry and every older entry after it in its chain, so a scan can stop
     * once nothing further can raise its level.
     */
    private int[] suffixMax = new int[1024];
    /**
     * A second chain through the same slots holding only positive-reach entries, in the same
     * relative order, so the full chain's suffixMax still bounds it.
     */
    private int[] nextPositive = new int[1024];
    /**
     * Indices grouped by level; the entries for level k sit between levelStart[k] and levelStart[k
     * + 1].
     */
    private int[] order = new int[1024];
    private int[] levelStart = new int[64];
    private int[] counts = new int[64];
    /**
     * Open-addressing table from cell key to chain heads; a head of -1 marks an empty slot, so
     * stale keys never need clearing.
     */
    private long[] slotKey = new long[2048];
    private int[] slotHead = new int[2048], slotHeadPositive = new int[2048];
    private int mask = 2047;
    // Reusable influence storage; linked cells avoid reallocating lists across ticks.
    private final Long2IntOpenHashMap influenceHeads = new Long2IntOpenHashMap();
    /**
     * Parallel lists forming per-cell chains: influenceHeads holds the newest node of a cell,
     * influenceNext the older node, and influenceMax the highest level from that node to the
     * chain's end.
     */
    private final IntArrayList influenceEntities = new IntArrayList();
    private final IntArrayList influenceNext = new IntArrayList();
    private final IntArrayList influenceMax = new IntArrayList();
    private int size, levels;

    /**
     * The -1 default makes get on an unknown cell end a chain walk at once, and makes put report
     * -1 when a cell had no previous node.
     */
    public EntityLevels() { influenceHeads.defaultReturnValue(-1); }

    public int build(List<Entity> items, ToDoubleFunction<Entity> reachOf) {
        // Only the quarter-of-size cap then applies.
        return build(items, reachOf, Integer.MAX_VALUE);
    }

    /** Builds levels and returns the level count, or {@code -1} if more than the allowed levels are needed. */
    public int build(List<Entity> items, ToDoubleFunction<Entity> reachOf, int maxLevels) {
        size = items.size();
        levels = 0;
        // For 40 entities the cap is max(4, 10) = 10; for 8 it is max(4, 2) = 4; a smaller
        // maxLevels lowers either.
        int effectiveMax = Math.min(maxLevels, Math.max(4, (int) (size * MAX_LEVEL_FRACTION)));
        // effectiveMax is below 1 only when maxLevels is zero or negative.
        if (size == 0 || effectiveMax < 1) return -1;
        grow(size);
        double maxReach = 0;
        for (int i = 0; i < size; i++) {
            double radius = reachOf.applyAsDouble(items.get(i));
            reach[i] = radius;
            if (radius > maxReach) maxReach = radius;
        }
        // This path leaves level[] unwritten and skips sortByLevel, filling order and levelStart
        // directly.
        if (maxReach <= 0) { // no body reaches anything: one parallel level is exact
            for (int i = 0; i < size; i++) order[i] = i;
            levelStart[0] = 0;
            levelStart[1] = size;
            levels = 1;
            return 1;
        }
        // Count positive-reach entities, stopping once a quarter of the frame is reached.
        int positive = 0, densityLimit = size / 4;
        // With fewer than four entities densityLimit is 0, so influence is false and the standard
        // scan runs.
        for (int i = 0; i < size && positive < densityLimit; i++) if (reach[i] > 0) positive++;
        // Cells are twice the widest reach.
        double cell = maxReach * 2;
        // Sparse positive reaches use influence broadcasting; denser frames use the standard neighbor scan.
        boolean influence = positive < densityLimit;
        clearSlots();
        if (influence) {
            influenceHeads.clear();
            influenceEntities.clear();
            influenceNext.clear();
            influenceMax.clear();
        }
        // Both paths return the level count, or -1 once an entity would need a level at or above
        // effectiveMax.
        int found = influence
                ? buildInfluence(items, cell, effectiveMax)
                : buildStandard(items, maxReach, cell, effectiveMax);
        // On failure levels stays 0, and order and levelStart are not rebuilt.
        if (found < 0) return -1;
        levels = found;
        sortByLevel();
        return found;
    }

    public int[] order() { return order; }
    public int[] levelStart() { return levelStart; }
    public int levelCount() { return levels; }

    /** Stable counting sort by level. */
    private void sortByLevel() {
        // counts is also reused as per-level write cursors; levelStart needs levels + 1 entries.
        if (counts.length < levels + 1) {
            counts = new int[levels + 1];
            levelStart = new int[levels + 2];
        }
        Arrays.fill(counts, 0, levels + 1, 0);
        for (int i = 0; i < size; i++) counts[level[i]]++;
        int sum = 0;
        // Levels [0, 1, 0] give counts [2, 1], levelStart [0, 2, 3] and order [0, 2, 1], keeping
        // list order within each level.
        for (int k = 0; k < levels; k++) { levelStart[k] = sum; sum += counts[k]; counts[k] = levelStart[k]; }
        levelStart[levels] = sum;
        for (int i = 0; i < size; i++) order[counts[level[i]]++] = i;
    }

    /** Probes every cell within the widest reach for earlier entities in range. */
    private int buildStandard(List<Entity> items, double maxReach, double cell, int maxLevels) {
        // Shadows the field: the highest level assigned so far, not a count.
        int levels = 0;
        for (int index = 0; index < size; index++) {
            Entity entity = items.get(index);
            double x = entity.getX(), y = entity.getY(), z = entity.getZ();
            px[index] = x; py[index] = y; pz[index] = z;
            int cx = SpatialBounds.floor(x / cell), cy = SpatialBounds.floor(y / cell), cz = SpatialBounds.floor(z / cell);
            long home = key(cx, cy, cz);
            double entityReach = reach[index];
            int entityLevel = 0;
            // Once the level exceeds the highest so far, scanning can stop; suffixMax skips chain tails
            // holding only lower levels.
            int homeSlot = slotOf(home);
            if (homeSlot >= 0) entityLevel = scanStandard(homeSlot, x, y, z, entityReach, entityLevel, levels);
            // A match sets the level to at most levels + 1, so once it exceeds levels no other
            // cell can raise it further.
            if (entityLevel <= levels) {
                // The span uses maxReach rather than this entity's reach, because an earlier
                // entity with a larger reach can still touch this one.
                int minX = SpatialBounds.lower(x, maxReach, cell), maxX = SpatialBounds.upper(x, maxReach, cell);
                int minY = SpatialBounds.lower(y, maxReach, cell), maxY = SpatialBounds.upper(y, maxReach, cell);
                int minZ = SpatialBounds.lower(z, maxReach, cell), maxZ = SpatialBounds.upper(z, maxReach, cell);
                neighbors:
                for (long neighborX = minX; neighborX <= maxX; neighborX++) {
                    for (long neighborY = minY; neighborY <= maxY; neighborY++) {
                        for (long neighborZ = minZ; neighborZ <= maxZ; neighborZ++) {
                            // The home cell was already scanned above.
                            if (neighborX == cx && neighborY == cy && neighborZ == cz) continue;
                            int slot = slotOf(key((int) neighborX, (int) neighborY, (int) neighborZ));
                            if (slot < 0) continue;
                            entityLevel = scanStandard(slot, x, y, z, entityReach, entityLevel, levels);
                            if (entityLevel > levels) break neighbors;
                        }
                    }
                }
            }
            // Levels are zero-based, so a level of maxLevels would make the count exceed the cap.
            if (entityLevel >= maxLevels) return -1;
            level[index] = entityLevel;
            if (entityLevel > levels) levels = entityLevel;
            // levels is passed after its update so that insert can tell whether this entity holds
            // the current maximum.
            insert(index, home, entityReach > 0, levels);
        }
        return levels + 1;
    }

    /**
     * Checks influence from earlier positive-reach entities covering this cell, then this entity's own
     * reach against earlier entities, and finally broadcasts its reach into the cells it covers.
     */
    private int buildInfluence(List<Entity> items, double cell, int maxLevels) {
        int levels = 0;
        for (int index = 0; index < size; index++) {
            Entity entity = items.get(index);
            double x = entity.getX(), y = entity.getY(), z = entity.getZ();
            px[index] = x; py[index] = y; pz[index] = z;
            int cx = SpatialBounds.floor(x / cell), cy = SpatialBounds.floor(y / cell), cz = SpatialBounds.floor(z / cell);
            long home = key(cx, cy, cz);
            double entityReach = reach[index];
            // Covers earlier positive-reach entities whose own reach touches this position,
            // including zero-reach targets.
            int entityLevel = incoming(home, x, y, z, levels);
            // An entity with zero reach touches nothing by its own reach, so incoming alone
            // decides its level.
            if (entityReach > 0 && entityLevel <= levels) {
                int homeSlot = slotOf(home);
                if (homeSlot >= 0) entityLevel = scanOutgoing(homeSlot, x, y, z, entityReach, entityLevel, levels);
                if (entityLevel <= levels) {
                    // Its own reach is enough here, since the reach of earlier entities was
                    // already handled by incoming.
                    int minX = SpatialBounds.lower(x, entityReach, cell), maxX = SpatialBounds.upper(x, entityReach, cell);
                    int minY = SpatialBounds.lower(y, entityReach, cell), maxY = SpatialBounds.upper(y, entityReach, cell);
                    int minZ = SpatialBounds.lower(z, entityReach, cell), maxZ = SpatialBounds.upper(z, entityReach, cell);
                    cells:
                    for (long neighborX = minX; neighborX <= maxX; neighborX++)
                        for (long neighborY = minY; neighborY <= maxY; neighborY++)
                            for (long neighborZ = minZ; neighborZ <= maxZ; neighborZ++) {
                                if (neighborX == cx && neighborY == cy && neighborZ == cz) continue;
                                int slot = slotOf(key((int) neighborX, (int) neighborY, (int) neighborZ));
                                if (slot < 0) continue;
                                entityLevel = scanOutgoing(slot, x, y, z, entityReach, entityLevel, levels);
                                if (entityLevel > levels) break cells;
                            }
                }
            }
            if (entityLevel >= maxLevels) return -1;
            level[index] = entityLevel;
            if (entityLevel > levels) levels = entityLevel;
            // The positive-only chain is never read on this path.
            insert(index, home, false, levels);
            // Runs after level[index] is set, because broadcast copies that level into
            // influenceMax.
            if (entityReach > 0) broadcast(index, x, y, z, entityReach, cell);
        }
        return levels + 1;
    }

    /**
     * Entities with reach scan the whole chain; zero-reach entities scan only positive-reach entries.
     * The larger of both reaches decides whether two entities interact.
     */
    private int scanStandard(int slot, double x, double y, double z, double entityReach, int entityLevel, int levels) {
        // Two zero-reach entities are never compared, since only positive-reach entries are walked
        // for them.
        int e = entityReach > 0 ? slotHead[slot] : slotHeadPositive[slot];
        int[] links = entityReach > 0 ? next : nextPositive;
        for (; e >= 0; e = links[e]) {
            // An entry below the current level cannot raise it; if suffixMax shows the rest of the
            // chain is also lower, the walk ends.
            if (level[e] < entityLevel) {
                if (suffixMax[e] < entityLevel) break;
                continue;
            }
            // Entities interact when every axis distance is within the larger of the two reaches.
            double reachToBoth = Math.max(entityReach, reach[e]);
            if (Math.abs(px[e] - x) <= reachToBoth && Math.abs(py[e] - y) <= reachToBoth
                    && Math.abs(pz[e] - z) <= reachToBoth) {
                entityLevel = level[e] + 1;
                if (entityLevel > levels) break;
            }
        }
        return entityLevel;
    }

    private int scanOutgoing(int slot, double x, double y, double z, double entityReach, int entityLevel, int levels) {
        for (int e = slotHead[slot]; e >= 0; e = next[e]) {
            if (level[e] < entityLevel) {
                if (suffixMax[e] < entityLevel) break;
                continue;
            }
            if (Math.abs(px[e] - x) <= entityReach && Math.abs(py[e] - y) <= entityReach
                    && Math.abs(pz[e] - z) <= entityReach) {
                entityLevel = level[e] + 1;
                if (entityLevel > levels) break;
            }
        }
        return entityLevel;
    }

    /** influenceMax bounds the levels in the rest of the chain, so a lower bound ends the scan. */
    private int incoming(long cell, double x, double y, double z, int levels) {
        int entityLevel = 0;
        // Chains are walked newest first; get returns -1 for a cell no entity has broadcast into.
        for (int index = influenceHeads.get(cell); index >= 0; index = influenceNext.getInt(index)) {
            int source = influenceEntities.getInt(index);
            if (level[source] < entityLevel) {
                if (influenceMax.getInt(index) < entityLevel) break;
                continue;
            }
            double sourceReach = reach[source];
            if (Math.abs(px[source] - x) <= sourceReach && Math.abs(py[source] - y) <= sourceReach
                    && Math.abs(pz[source] - z) <= sourceReach) {
                entityLevel = level[source] + 1;
                if (entityLevel > levels) break;
            }
        }
        return entityLevel;
    }

    /** Registers an entity in every cell its reach touches. */
    private void broadcast(int source, double x, double y, double z, double entityReach, double cell) {
        int minX = SpatialBounds.lower(x, entityReach, cell), maxX = SpatialBounds.upper(x, entityReach, cell);
        int minY = SpatialBounds.lower(y, entityReach, cell), maxY = SpatialBounds.upper(y, entityReach, cell);
        int minZ = SpatialBounds.lower(z, entityReach, cell), maxZ = SpatialBounds.upper(z, entityReach, cell);
        for (long neighborX = minX; neighborX <= maxX; neighborX++)
            for (long neighborY = minY; neighborY <= maxY; neighborY++)
                for (long neighborZ = minZ; neighborZ <= maxZ; neighborZ++) {
                    // The new node's index is the list size before the add; put returns the cell's
                    // previous head, which becomes its next link.
                    int index = influenceEntities.size();
                    long cellKey = key((int) neighborX, (int) neighborY, (int) neighborZ);
                    int previous = influenceHeads.put(cellKey, index);
                    influenceEntities.add(source);
                    influenceNext.add(previous);
                    // Nodes are only prepended, so the older node's influenceMax already covers
                    // the whole tail.
                    int suffix = previous < 0 ? level[source] : Math.max(level[source], influenceMax.getInt(previous));
                    influenceMax.add(suffix);
                }
    }

    private static long key(int x, int y, int z) {
        // Distinct cells can share a key; their chains then merge, which only adds candidates that
        // the per-axis distance tests filter.
        return (long) x * 0x9E3779B97F4A7C15L ^ (long) y * 0xC2B2AE3D27D4EB4FL ^ (long) z * 1609587929392839161L;
    }

    private int slotOf(long key) {
        // The table holds at least twice as many slots as entities, so an empty slot is always
        // found and the probe ends.
        for (int slot = (int) (key ^ key >>> 32) & mask;; slot = (slot + 1) & mask) {
            if (slotHead[slot] < 0) return -1;
            if (slotKey[slot] == key) return slot;
        }
    }

    private void insert(int index, long key, boolean positiveReach, int levels) {
        int slot = (int) (key ^ key >>> 32) & mask;
        while (slotHead[slot] >= 0 && slotKey[slot] != key) slot = (slot + 1) & mask;
        slotKey[slot] = key;
        next[index] = slotHead[slot];
        // An entity at the current highest level is already the maximum of its tail, so the older
        // entry's suffixMax need not be read.
        suffixMax[index] = level[index] == levels || next[index] < 0 ? level[index]
                : Math.max(level[index], suffixMax[next[index]]);
        slotHead[slot] = index;
        if (positiveReach) {
            nextPositive[index] = slotHeadPositive[slot];
            slotHeadPositive[slot] = index;
        }
    }

    private void clearSlots() {
        // For 100 entities: max(16, 199) = 199, highestOneBit gives 128, so 256 slots.
        int needed = Integer.highestOneBit(Math.max(16, size * 2 - 1)) * 2;
        if (slotHead.length < needed) {
            slotKey = new long[needed];
            slotHead = new int[needed];
            slotHeadPositive = new int[needed];
        }
        mask = needed - 1;
        // Only the first needed slots are cleared, since mask confines probing to them.
        Arrays.fill(slotHead, 0, needed, -1);
        Arrays.fill(slotHeadPositive, 0, needed, -1);
    }

    private void grow(int needed) {
        if (px.length >= needed) return;
        // For 1025 entities: highestOneBit(1024) * 2 = 2048; old contents are not copied, as each
        // build rewrites them.
        int capacity = Integer.highestOneBit(Math.max(1024, needed - 1)) * 2;
        px = new double[capacity]; py = new double[capacity]; pz = new double[capacity];
        level = new int[capacity];
        reach = new double[capacity];
        next = new int[capacity];
        suffixMax = new int[capacity];
        nextPositive = new int[capacity];
        order = new int[capacity];
    }
}
