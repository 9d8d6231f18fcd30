package com.elbenia.skein.core;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.world.entity.Entity;

/**
 * Sparse grid over a set of entity positions, with buckets twice the query reach. Buckets are
 * keyed by floored position hashed into an open-addressing table rather than a dense box over
 * the positions' footprint, so points far apart cost no more than points close together.
 */
final class PointGrid {
    /** At or below this many points a linear scan is used instead of hashing. */
    private static final int LINEAR_LIMIT = 8;

    private double[] px = new double[256];
    private double[] py = new double[256];
    private double[] pz = new double[256];
    private int[] next = new int[256];
    private long[] slotKey = new long[512];
    private int[] slotHead = new int[512];
    private int mask = 511;
    private double bucket = 1;
    private int size;
    private double minX, minY, minZ, maxX, maxY, maxZ;

    void build(List<Entity> points, double reach) {
        size = points.size();
        // The floor of 0.001 keeps a zero or negative reach from giving a zero bucket and dividing
        // by it.
        bucket = Math.max(reach, 0.001) * 2;
        minX = minY = minZ = Double.POSITIVE_INFINITY;
        maxX = maxY = maxZ = Double.NEGATIVE_INFINITY;
        grow(size);
        // At LINEAR_LIMIT points or fewer the table is neither cleared nor filled; scanSmall reads
        // the arrays directly.
        if (size > LINEAR_LIMIT) {
            clearSlots();
        }
        for (int i = 0; i < size; i++) {
            var point = points.get(i);
            double x = point.getX();
            double y = point.getY();
            double z = point.getZ();
            px[i] = x;
            py[i] = y;
            pz[i] = z;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            if (size > LINEAR_LIMIT) {
                insert(i, key(
                        SpatialBounds.floor(x / bucket),
                        SpatialBounds.floor(y / bucket),
                        SpatialBounds.floor(z / bucket)));
            }
        }
    }

    boolean isEmpty() {
        return size == 0;
    }

    /** True when some point lies within square {@code reach} of the probe on all axes. */
    boolean anyWithin(double x, double y, double z, double reach) {
        return anyWithin(x, y, z, reach, null);
    }

    /** As above, but only indices the predicate accepts count as hits. */
    boolean anyWithin(double x, double y, double z, double reach, IntPredicate test) {
        if (size == 0) {
            return false;
        }
        // Cheap rejection against the bounds of all points.
        if (minX - x > reach || x - maxX > reach
                || minY - y > reach || y - maxY > reach
                || minZ - z > reach || z - maxZ > reach) {
            return false;
        }
        return size <= LINEAR_LIMIT ? scanSmall(x, y, z, reach, test) : searchBuckets(x, y, z, reach, test);
    }

    private boolean scanSmall(double x, double y, double z, double reach, IntPredicate test) {
        for (int j = 0; j < size; j++) {
            if (Math.abs(px[j] - x) <= reach
                    && Math.abs(py[j] - y) <= reach
                    && Math.abs(pz[j] - z) <= reach
                    && (test == null || test.test(j))) {
                return true;
            }
        }
        return false;
    }

    private boolean searchBuckets(double x, double y, double z, double reach, IntPredicate test) {
        int lowX = SpatialBounds.lower(x, reach, bucket);
        int highX = SpatialBounds.upper(x, reach, bucket);
        int lowY = SpatialBounds.lower(y, reach, bucket);
        int highY = SpatialBounds.upper(y, reach, bucket);
        int lowZ = SpatialBounds.lower(z, reach, bucket);
        int highZ = SpatialBounds.upper(z, reach, bucket);
        // Walking more cells than there are points is pointless; fall back to a scan.
        if (((double) highX - lowX + 1.0) * ((double) highY - lowY + 1.0) * ((double) highZ - lowZ + 1.0) > size) {
            return scanSmall(x, y, z, reach, test);
        }
        for (long qx = lowX; qx <= highX; qx++) {
            for (long qy = lowY; qy <= highY; qy++) {
                for (long qz = lowZ; qz <= highZ; qz++) {
                    // Walks the bucket's chain through next. Every candidate is distance-checked,
                    // so two buckets sharing a key only add candidates.
                    for (int j = head(key((int) qx, (int) qy, (int) qz)); j >= 0; j = next[j]) {
                        if (Math.abs(px[j] - x) <= reach
                                && Math.abs(py[j] - y) <= reach
                                && Math.abs(pz[j] - z) <= reach
                                && (test == null || test.test(j))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static long key(int x, int y, int z) {
        return x * -7046029254386353131L
                ^ y * -4417276706812531889L
                ^ z * 1609587929392839161L;
    }

    /** Head of the cell's intrusive list, or -1 when the cell is empty. */
    private int head(long key) {
        // Folds the high half into the slot so all key bits affect it.
        int slot = ((int) (key ^ (key >>> 32))) & mask;
        // The table is at least twice the point count, so an empty slot always ends the probe.
        while (true) {
            int h = slotHead[slot];
            if (h < 0) {
                return -1;
            }
            if (slotKey[slot] == key) {
                return h;
            }
            slot = (slot + 1) & mask;
        }
    }

    private void insert(int index, long key) {
        int slot = ((int) (key ^ (key >>> 32))) & mask;
        while (true) {
            int h = slotHead[slot];
            if (h < 0) {
                slotKey[slot] = key;
                slotHead[slot] = index;
                next[index] = -1;
                return;
            }
            if (slotKey[slot] == key) {
                // Prepends to the existing chain for this key.
                next[index] = h;
                slotHead[slot] = index;
                return;
            }
            slot = (slot + 1) & mask;
        }
    }

    private void clearSlots() {
        // E.g. 9 points give highestOneBit(17) * 2 = 32 slots, always at least twice the point
        // count.
        int wanted = Integer.highestOneBit(Math.max(16, size * 2 - 1)) * 2;
        if (slotHead.length < wanted) {
            slotKey = new long[wanted];
            slotHead = new int[wanted];
        }
        mask = wanted - 1;
        // Only the first wanted slots are reset; mask keeps lookups inside them.
        Arrays.fill(slotHead, 0, wanted, -1);
    }

    private void grow(int wanted) {
        if (px.length >= wanted) {
            return;
        }
        // E.g. 300 points give highestOneBit(299) * 2 = 512. Old contents are not copied because
        // build rewrites every entry.
        int capacity = Integer.highestOneBit(Math.max(256, wanted - 1)) * 2;
        px = new double[capacity];
        py = new double[capacity];
        pz = new double[capacity];
        next = new int[capacity];
    }
}
