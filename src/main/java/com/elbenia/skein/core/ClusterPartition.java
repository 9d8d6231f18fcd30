package com.elbenia.skein.core;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Partitions items into spatial clusters: items are bucketed by position,
 * neighbouring buckets within link reach are joined with a union-find, and
 * each resulting root becomes one group.
 *
 * Reused across passes: group buffers are handed back to a spare pool by
 * {@link #begin} and reused.
 */
public final class ClusterPartition<T> {

    /** One cluster's items, their insertion ranks and its deferred buffer. */
    public static final class Group<T> {

        final List<T> items = new ArrayList<>();
        final IntArrayList ranks = new IntArrayList();
        final DeferredBuffer deferred = new DeferredBuffer();

        public List<T> items() { return items; }
        public IntArrayList ranks() { return ranks; }
        public DeferredBuffer deferred() { return deferred; }
    }

    // Capacity-doubling parallel arrays instead of a map of records.

    private final List<T> items = new ArrayList<>();
    private final IntArrayList itemNodes = new IntArrayList();
    /**
     * Maps a bucket key to a node id; a miss returns -1.
     */
    private final Long2IntMap bucketNodes = new Long2IntOpenHashMap();

    /**
     * Union-find: a negative entry marks a root and holds minus its component's node count.
     */
    private final IntArrayList parent = new IntArrayList();
    private final LongArrayList nodeKeys = new LongArrayList();

    private int[] minX = new int[64];
    private int[] minZ = new int[64];
    private int[] maxX = new int[64];
    private int[] maxZ = new int[64];
    private int[] nodeSpan = new int[64];
    private int[] rootGroups = new int[64];
    private int[] nodeGroups = new int[64];

    private final List<Group<T>> groups = new ArrayList<>();
    private final List<Group<T>> spare = new ArrayList<>();

    /** The size of one bucket and the widest span, in blocks. */
    private int link = 80;

    /** Extra links stored as node pairs. */
    private final IntArrayList extraLinks = new IntArrayList();

    public ClusterPartition() {
        // -1 lets a missing bucket be told apart from node 0.
        bucketNodes.defaultReturnValue(-1);
    }

    /** Starts a pass. {@code linkDistance} is the partition-wide reach. */
    public void begin(int linkDistance) {
        // Kept at least 1 so floorDiv in bucket never divides by zero.
        link = Math.max(1, linkDistance);

        // Hand group buffers back; the inner lists keep their capacity.
        for (Group<T> group : groups) {
            group.items.clear();
            group.ranks.clear();
            spare.add(group);
        }

        groups.clear();
        items.clear();
        itemNodes.clear();
        bucketNodes.clear();
        parent.clear();
        nodeKeys.clear();
        extraLinks.clear();
    }

    /** Registers an item with the default link reach. */
    public void add(T item, int x, int z) {
        addLinking(item, x, z, link);
    }

    /** Registers an item whose reach is {@code linkDistance}, clamped to {@code [0, link]}. */
    public void addLinking(T item, int x, int z, int linkDistance) {
        // With link 80, a reach of 200 becomes 80 and a reach of -5 becomes 0.
        int node = point(x, z, Math.max(0, Math.min(linkDistance, link)));

        items.add(item);
        itemNodes.add(node);
    }

    /** Folds a point into its bucket's node, widening the node's bounds and span. */
    private int point(int x, int z, int span) {
        // A fresh node starts with inverted bounds, so its first point sets all four.
        int node = node(bucket(x, z));

        if (x < minX[node]) {
            minX[node] = x;
        }

        if (z < minZ[node]) {
            minZ[node] = z;
        }

        if (x > maxX[node]) {
            maxX[node] = x;
        }

        if (z > maxZ[node]) {
            maxZ[node] = z;
        }

        if (span > nodeSpan[node]) {
            nodeSpan[node] = span;
        }

        return node;
    }

    /**
     * Registers an item with an extra reach, linking its node only to the
     * nodes of the four points {@code extra} blocks away along each axis.
     */
    public void add(T item, int x, int z, int extra) {
        // The fourth argument here is an extra reach, not a link distance; addLinking takes a link
        // distance.
        add(item, x, z);

        if (extra <= 0) {
            return;
        }

        // This is the node of the item just added by the call above.
        int node = itemNodes.getInt(itemNodes.size() - 1);

        reach(node, x - extra, z);
        reach(node, x + extra, z);
        reach(node, x, z - extra);
        reach(node, x, z + extra);
    }

    /** Links {@code from} to the node containing a far-reaching point. */
    private void reach(int from, int x, int z) {
        // The far point widens the target bucket's bounds and gives it the full span, even when no
        // item sits there.
        int node = point(x, z, link);

        extraLinks.add(from);
        extraLinks.add(node);
    }

    public int size() {
        return items.size();
    }

    /** Joins neighbouring nodes within link reach, applies extra links, then collects groups. */
    public void finish() {
        joinNeighbours();

        for (int i = 0; i < extraLinks.size(); i += 2) {
            union(extraLinks.getInt(i), extraLinks.getInt(i + 1));
        }

        // Groups are numbered in the order their roots are first met; rootGroups is only read at
        // roots.
        for (int node = 0; node < parent.size(); node++) {
            int root = find(node);
            int group = rootGroups[root];

            if (group < 0) {
                Group<T> buffer = spare.isEmpty() ? new Group<>() : spare.remove(spare.size() - 1);

                group = groups.size();
                rootGroups[root] = group;
                groups.add(buffer);
            }

            nodeGroups[node] = group;
        }

        // Items go into groups in insertion order, so each group's ranks ascend.
        for (int i = 0; i < items.size(); i++) {
            Group<T> group = groups.get(nodeGroups[itemNodes.getInt(i)]);

            group.items.add(items.get(i));
            group.ranks.add(i);
        }
    }

    public List<Group<T>> groups() {
        return groups;
    }

    /** Clears the collected items; group buffers are pooled by begin(). */
    public void release() {
        // Nodes, buckets and the group list stay until begin.
        for (Group<T> group : groups) {
            group.items.clear();
            group.ranks.clear();
            group.deferred.clear();
        }

        items.clear();
        itemNodes.clear();
    }

    private int node(long key) {
        int existing = bucketNodes.get(key);

        if (existing >= 0) {
            return existing;
        }

        int id = parent.size();

        parent.add(-1);
        nodeKeys.add(key);
        bucketNodes.put(key, id);

        // The parallel arrays grow together so every node index stays valid in all of them.
        if (id >= minX.length) {
            grow(id + 1);
        }

        minX[id] = Integer.MAX_VALUE;
        minZ[id] = Integer.MAX_VALUE;
        maxX[id] = Integer.MIN_VALUE;
        maxZ[id] = Integer.MIN_VALUE;
        nodeSpan[id] = 0;
        rootGroups[id] = -1;
        return id;
    }

    private void grow(int needed) {
        // Capacity doubles: needing 65 with 64 slots gives 128.
        int capacity = Math.max(needed, minX.length * 2);

        minX = Arrays.copyOf(minX, capacity);
        minZ = Arrays.copyOf(minZ, capacity);
        maxX = Arrays.copyOf(maxX, capacity);
        maxZ = Arrays.copyOf(maxZ, capacity);
        nodeSpan = Arrays.copyOf(nodeSpan, capacity);
        rootGroups = Arrays.copyOf(rootGroups, capacity);
        nodeGroups = Arrays.copyOf(nodeGroups, capacity);
    }

    // Each bucket checks four of its eight neighbours, so every adjacent pair
    // of buckets is examined once.

    private void joinNeighbours() {
        for (int id = 0; id < nodeKeys.size(); id++) {
            long key = nodeKeys.getLong(id);
            // The arithmetic shift restores a negative bx; the int cast takes the low half as bz.
            int bx = (int) (key >> 32);
            int bz = (int) key;

            join(id, bx - 1, bz - 1);
            join(id, bx - 1, bz);
            join(id, bx - 1, bz + 1);
            join(id, bx, bz - 1);
        }
    }

    private void join(int id, int x, int z) {
        int other = bucketNodes.get(pack(x, z));

        if (other >= 0 && withinLink(id, other)) {
            union(id, other);
        }
    }

    /**
     * Whether two nodes belong to one cluster: on both axes, twice the gap
     * between their bounds is at most the sum of their spans.
     */
    private boolean withinLink(int a, int b) {
        // Spans are summed as a long so two large spans cannot overflow. For example, spans 80 and
        // 40 allow a gap of up to 60 blocks.
        long spanSum = (long) nodeSpan[a] + nodeSpan[b];

        return 2L * gap(minX[a], maxX[a], minX[b], maxX[b]) <= spanSum
                && 2L * gap(minZ[a], maxZ[a], minZ[b], maxZ[b]) <= spanSum;
    }

    /**
     * Returns zero when the ranges overlap; long subtraction keeps extreme coordinates from
     * overflowing.
     */
    private static long gap(int minA, int maxA, int minB, int maxB) {
        if (minB > maxA) {
            return (long) minB - maxA;
        }

        if (minA > maxB) {
            return (long) minA - maxB;
        }

        return 0L;
    }

    private int find(int node) {
        int root = node;

        while (parent.getInt(root) >= 0) {
            root = parent.getInt(root);
        }

        // Path compression makes every node on the walk point straight at the root.
        while (node != root) {
            int next = parent.getInt(node);

            parent.set(node, root);
            node = next;
        }

        return root;
    }

    private void union(int a, int b) {
        int rootA = find(a);
        int rootB = find(b);

        if (rootA == rootB) {
            return;
        }

        // Union by size: the more negative entry is the larger component, and it becomes the root.
        if (parent.getInt(rootA) > parent.getInt(rootB)) {
            int swap = rootA;

            rootA = rootB;
            rootB = swap;
        }

        parent.set(rootA, parent.getInt(rootA) + parent.getInt(rootB));
        parent.set(rootB, rootA);
    }

    private long bucket(int x, int z) {
        // floorDiv puts negative coordinates in the right bucket. For example, x -1 with link 80
        // is bucket -1, not 0.
        return pack(Math.floorDiv(x, link), Math.floorDiv(z, link));
    }

    private static long pack(int x, int z) {
        // Masking z stops its sign extension from overwriting the x half.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
