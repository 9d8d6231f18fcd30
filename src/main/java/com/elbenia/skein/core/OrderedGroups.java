package com.elbenia.skein.core;

import com.elbenia.skein.SkeinConfig;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;

/**
 * Runs groups of scheduled items in parallel, then merges them back in rank order: items a group
 * finished have their deferred writes applied under their rank keys, and the items it stopped
 * before are ticked serially in that same order.
 */
public final class OrderedGroups {

	private OrderedGroups() {}

	/**
	 * The per-phase callbacks, taken by whichever phase is running.
	 *
	 * @param <T> the scheduled-entry type
	 */
	public interface Work<T> {

		/**
		 * @param group the group whose items follow on this thread
		 */
		default void enter(int group) {}

		/**
		 * @param group the group the item belongs to
		 * @param item the entry about to tick
		 */
		default void before(int group, T item) {}

		/**
		 * @param item the entry to tick
		 */
		void tick(T item);

		/**
		 * @param item the entry
		 * @return the entry's origin
		 */
		BlockPos origin(T item);

		/**
		 * @param item the entry
		 * @return how far the entry's tick may reach from its origin
		 */
		int reach(T item);

		/**
		 * @param level the level being ticked
		 * @param item the faulting entry
		 * @param failure the throwable it produced
		 */
		default void failed(ServerLevel level, T item, Throwable failure) {}

		/**
		 * @param group the group about to leave this thread
		 */
		default void exit(int group) {}
	}

	/**
	 * What a phase run achieved.
	 *
	 * @param applied deferred writes applied
	 * @param serial items ticked serially during the merge
	 * @param fatal a caught throwable to re-raise, or null
	 */
	public record Outcome(int applied, int serial, Throwable fatal) {}

	/**
	 * Read once when the class loads. When set, every worker group stops after its first item, so
	 * the merge ticks all later items serially.
	 */
	private static final boolean STOP_EVERY_ITEM = Boolean.getBoolean("skein.debug.scheduledStops");

	/**
	 * Running total across all runs of items ticked serially during merges.
	 */
	static final AtomicLong FINISHED_IN_ORDER = new AtomicLong();

	/**
	 * With a pool of 7 this allows (7 + 1) * 4 = 32 tasks, or fewer when there are fewer groups.
	 */
	private static final int TASKS_PER_THREAD = 4;

	/**
	 * Runs the groups on the pool, then merges them in rank order.
	 *
	 * <p>Pinned groups are not run on the pool; their items are ticked serially in the merge. After
	 * a throwable is stored, the merge is skipped and every deferred buffer is drained.
	 *
	 * @param level the level being ticked
	 * @param pool the Skein pool
	 * @param groups the items of each group, in the partition's rank order
	 * @param pinned index-aligned with {@code groups}: groups to leave for the serial merge
	 * @param total the item count ranks were assigned over
	 * @param phase the metrics bucket this work is charged to
	 * @param work the per-item callbacks
	 * @param <T> the scheduled-entry type
	 * @return what was applied, how many items ran serially, and any throwable to re-raise
	 */
	public static <T> Outcome run(
		ServerLevel level, SkeinPool pool, List<ClusterPartition.Group<T>> groups,
		boolean[] pinned, int total, TickMetrics.Phase phase, Work<T> work
	) {
		int n = groups.size();
		// Stays 0 for pinned groups and for groups abandoned after a throw, so the merge would
		// tick every item of those groups itself.
		int[] stops = new int[n];
		AtomicReference<Throwable> fatal = new AtomicReference<>();

		// Coarse tasks, not one per group: biggest groups first, each to the lightest-loaded task.
		// Each task runs its whole share on one thread.
		int tasks = Math.min(n, (pool.size() + 1) * TASKS_PER_THREAD);
		// Greedy balancing. With sizes 10, 6, 5, 3 and two tasks: 10 goes to task 0, 6 to task 1,
		// 5 to task 1 (load 11), and 3 to task 0 (load 13).
		int[] task = new int[n];
		long[] load = new long[tasks];
		int[] bySize = sizeOrder(groups);
		for (int i = 0; i < n; i++) {
			int g = bySize[i];
			int lightest = 0;
			// The strict comparison gives ties to the lowest task index.
			for (int t = 1; t < tasks; t++) if (load[t] < load[lightest]) lightest = t;
			task[g] = lightest;
			// Pinned groups run serially in the merge, not here
			load[lightest] += pinned[g] ? 0 : groups.get(g).items().size();
		}

		long wall = Util.getNanos();
		pool.invokeAll(tasks, t -> {
			// Each task scans the whole size order, so its own groups run biggest first.
			for (int i = 0; i < n; i++) {
				int g = bySize[i];
				if (task[g] != t || pinned[g]) continue;
				// Once a throwable is stored, the remaining groups are abandoned
				if (fatal.get() != null) return;
				stops[g] = runGroup(level, g, groups.get(g), phase, work, fatal);
			}
		});
		TickMetrics.recordPhaseWall(phase, Util.getNanos() - wall);

		int applied = 0;
		int serial = 0;
		// A throw from the merge is stored like one from a worker
		try {
			if (fatal.get() == null) {
				// The low 32 bits hold the applied count and the high 32 bits the serial count.
				// Both are non-negative ints, so the OR in merge does not mix them.
				long result = merge(level, groups, stops, total, work);
				applied = (int) result;
				serial = (int) (result >>> 32);
			}
		}
		catch (Throwable thrown) {
			fatal.compareAndSet(null, thrown);
		}

		// After a throw, drain every buffer so no deferred write is left behind
		if (fatal.get() != null) {
			for (ClusterPartition.Group<T> group : groups) applied += group.deferred().drain(level);
		}

		if (serial > 0) FINISHED_IN_ORDER.addAndGet(serial);
		return new Outcome(applied, serial, fatal.get());
	}

	/**
	 * Whether a square of the given radius around {@code x, z} lies within the reach of the item
	 * currently ticking on this thread under ordered work.
	 *
	 * @return false when no ordered item is ticking
	 */
	public static boolean within(TickContext.Local local, double x, double z, int radius) {
		// Only runGroup sets local.ordered, and it clears it again in its finally, so outside an
		// ordered worker group this returns false.
		@SuppressWarnings("unchecked") Work<Object> work = (Work<Object>) local.ordered;
		Object ticking = local.ticking;
		if (work == null || ticking == null) return false;
		BlockPos at = work.origin(ticking);
		// Flooring picks the block the coordinate falls in. With origin x 10, z 20 and point 13.7,
		// 18.2: dx 3, dz 2, so a radius of 2 needs a reach of at least 5.
		double dx = Math.abs(Math.floor(x) - at.getX()), dz = Math.abs(Math.floor(z) - at.getZ());
		// Chebyshev distance from the origin, plus the radius, must stay within reach
		return Math.max(dx, dz) + radius <= work.reach(ticking);
	}

	/**
	 * Group indices, biggest group first; ties go to the group with the earliest first rank.
	 */
	private static <T> int[] sizeOrder(List<ClusterPartition.Group<T>> groups) {
		Integer[] index = new Integer[groups.size()];
		for (int g = 0; g < index.length; g++) index[g] = g;
		// The tie-break reads each group's first rank, so every group must hold at least one rank.
		Arrays.sort(index, (a, b) -> {
			int size = Integer.compare(groups.get(b).items().size(), groups.get(a).items().size());
			if (size != 0) return size;
			return Integer.compare(groups.get(a).ranks().getInt(0), groups.get(b).ranks().getInt(0));
		});
		int[] order = new int[index.length];
		for (int g = 0; g < order.length; g++) order[g] = index[g];
		return order;
	}

	private static <T> long merge(
		ServerLevel level, List<ClusterPartition.Group<T>> groups, int[] stops, int total, Work<T> work
	) {
		int n = groups.size();
		// Every rank must lie in [0, total). Ranks owned by no group stay -1 and are skipped.
		int[] ownerOf = new int[total];
		Arrays.fill(ownerOf, -1);
		for (int g = 0; g < n; g++) {
			IntArrayList ranks = groups.get(g).ranks();
			for (int i = 0; i < ranks.size(); i++) ownerOf[ranks.getInt(i)] = g;
		}

		int[] cursor = new int[n];
		int applied = 0;
		int ordered = 0;
		int open = -1;
		// Walk ranks in order: finished items apply their deferred writes, the rest tick here.
		// The open group is exited in the finally, also when a throw escapes.
		try {
			for (int rank = 0; rank < total; rank++) {
				int g = ownerOf[rank];
				if (g < 0) continue;
				ClusterPartition.Group<T> group = groups.get(g);
				// This relies on each group's ranks being ascending and index-aligned with its
				// items, so the k-th rank met for a group is its k-th item.
				int item = cursor[g]++;
				if (item < stops[g]) {
					// Items before the stop already ticked on a worker. runGroup keyed their
					// writes by rank, so applying them here replays all groups' writes in global
					// rank order.
					applied += group.deferred().applyKey(level, rank);
					continue;
				}

				T entry = group.items().get(item);
				// Ranks of different groups interleave, so one group may be entered and exited
				// several times during a merge.
				if (open != g) {
					if (open >= 0) work.exit(open);
					work.enter(g);
					open = g;
				}
				work.before(g, entry);
				ordered++;

				try {
					work.tick(entry);
				}
				catch (Throwable thrown) {
					TickMetrics.recordFailure();
					// The escaping throw passes through the finally, which exits the open group.
					// run then stores it and drains every buffer.
					if (SkeinConfig.Live.crashPolicy == SkeinConfig.CrashPolicy.RETHROW) throw thrown;
					TickContext.resetBrackets();
					work.failed(level, entry, thrown);
				}
			}
		}
		finally {
			if (open >= 0) work.exit(open);
		}

		// Applies whatever applyKey left in each buffer after the rank walk.
		for (ClusterPartition.Group<T> group : groups) applied += group.deferred().drain(level);
		return ((long) ordered << 32) | applied;
	}

	/**
	 * Runs one group's items on a worker thread, returning how many of them it got through before
	 * stopping.
	 */
	private static <T> int runGroup(
		ServerLevel level, int group, ClusterPartition.Group<T> grouped,
		TickMetrics.Phase phase, Work<T> work, AtomicReference<Throwable> fatal
	) {
		long wall = Util.getNanos();
		List<T> items = grouped.items();
		IntArrayList ranks = grouped.ranks();
		DeferredBuffer deferred = grouped.deferred();
		TickContext.Local local = TickContext.local();
		// The buffer is installed before local.ordered is set; the finally undoes the steps in
		// reverse.
		TickContext.State state = TickContext.enter(level, true, deferred);
		local.ordered = work;
		work.enter(group);
		try {
			for (int i = 0; i < items.size(); i++) {
				// Stop once the buffer saw something observable (or at every item in debug mode);
				// the merge ticks the rest in order
				if ((deferred.takeObservable() || STOP_EVERY_ITEM) && i > 0) return i;

				T item = items.get(i);
				// The key must be set before the tick, so this item's writes can be applied at its
				// rank in the merge.
				deferred.key(ranks.getInt(i));
				work.before(group, item);
				local.ticking = item;
				try {
					work.tick(item);
				}
				catch (Throwable thrown) {
					if (SkeinRefusal.in(thrown)) {
						// A Skein refusal: swallowed, not counted as a failure
						TickContext.resetBrackets();
						SkeinRefusal.swallowed(item, thrown);
						// A refused item still counts toward the stop count, so the merge will not
						// tick it again.
						continue;
					}
					TickMetrics.recordFailure();
					if (SkeinConfig.Live.crashPolicy == SkeinConfig.CrashPolicy.RETHROW) {
						fatal.compareAndSet(null, thrown);
						// The throwing item counts as done. With a throwable stored, run skips the
						// merge and drains the buffers instead.
						return i + 1;
					}
					TickContext.resetBrackets();
					work.failed(level, item, thrown);
				}
			}
			return items.size();
		}
		finally {
			local.ticking = null;
			local.ordered = null;
			work.exit(group);
			TickContext.exit(state);
			TickMetrics.recordPhaseWork(phase, Util.getNanos() - wall);
		}
	}
}
