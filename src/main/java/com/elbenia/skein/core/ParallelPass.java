package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;

/**
 * Ticks a {@link Partition}'s cells in parallel, pass by pass, then ticks the serial residue in
 * order.
 */
public final class ParallelPass {

	private ParallelPass() {}

	/**
	 * Fewest cells a pass needs to run in parallel.
	 */
	private static final int MIN_CELLS_PER_PASS = 2;

	/**
	 * Minimum item count for a normal pass. Wide passes use Partition.MIN_WIDE instead.
	 */
	private static final int MIN_ITEMS_PER_PASS = 24;

	/**
	 * Fewest items a wide pass needs to run in parallel.
	 */
	private static final int MIN_WIDE_ITEMS_PER_PASS = 8;

	/**
	 * Ticks the partition's cells in parallel, then every serial item in order.
	 *
	 * <p>Wide items are filed first, and passes too small to be worth running are folded into
	 * serial. If no item is left for parallel ticking, this returns false without ticking anything.
	 * A stored throwable releases the partition and is re-raised as a crash report.
	 *
	 * @param level the level being ticked
	 * @param partition the partition being drained
	 * @param action ticks one item
	 * @param phase the metrics bucket the pass is charged to
	 * @param label what is being ticked, for the crash report and the log
	 * @return true if the items were ticked here
	 */
	public static <T> boolean run(ServerLevel level, Partition<T> partition, Consumer<T> action, TickMetrics.Phase phase, String label) {
		SkeinPool pool = Skein.pool();
		// With no pool this returns before touching the partition, leaving the caller to tick
		// serially.
		if (pool == null) return false;

		// Passes with too few cells or items are folded into serial
		partition.fileWide();
		for (int passIndex = 0; passIndex < Partition.PASSES; passIndex++) {
			// A collapsed pass's items join the serial residue.
			if (!worthAPass(partition.pass(passIndex), passIndex >= Partition.WIDE_PASS ? Partition.MIN_WIDE : MIN_ITEMS_PER_PASS)) partition.collapse(passIndex);
		}
		int parallel = partition.sort();
		if (parallel == 0) return false;

		AtomicReference<Throwable> fatal = new AtomicReference<>();
		int cells = 0, passes = 0, serialized = 0;
		for (int passIndex = 0; passIndex < Partition.PASSES; passIndex++) {
			List<Partition.Cell<T>> pass = partition.pass(passIndex);
			if (pass.isEmpty()) continue;
			passes++;
			cells += pass.size();

			long wall = Util.getNanos();
			// One task per cell. Cells of one pass run concurrently, but passes run one after
			// another, so cells of different passes never overlap in time.
			pool.invokeAll(pass.size(), t -> runCell(level, pass.get(t), action, phase, label, fatal));
			TickMetrics.recordPhaseWall(phase, Util.getNanos() - wall);

			// Apply each cell's deferred writes after its pass
			for (Partition.Cell<T> cell : pass) serialized += cell.deferred().drain(level);

			// A stored throwable becomes a crash report
			Throwable thrown = fatal.get();
			// Checked after the drain, so the failing pass's writes are applied before the crash.
			// Later passes and the residue never run.
			if (thrown != null) {
				partition.release();
				throw new ReportedException(CrashReport.forThrowable(
					thrown, "Exception ticking " + label + " (Skein " + phase.label() + " phase)"));
			}
		}

		List<T> residue = partition.serial();
		// Ticks on the calling thread after every pass: pinned items, wide items that fit no pass,
		// and collapsed passes.
		for (int i = 0; i < residue.size(); i++) action.accept(residue.get(i));

		TickMetrics.recordPhase(phase, passes, cells, parallel, residue.size(), serialized);
		return true;
	}

	/**
	 * Whether a pass is worth running in parallel: at least {@link #MIN_CELLS_PER_PASS} cells and
	 * {@code minimum} items between them.
	 */
	private static <T> boolean worthAPass(List<Partition.Cell<T>> cells, int minimum) {
		if (cells.size() < MIN_CELLS_PER_PASS) return false;
		int items = 0;
		for (Partition.Cell<T> cell : cells) items += cell.items().size();
		return items >= minimum;
	}

	/**
	 * Ticks one cell's items on a worker thread with the cell's deferred buffer installed.
	 */
	private static <T> void runCell(
		ServerLevel level, Partition.Cell<T> cell, Consumer<T> action,
		TickMetrics.Phase phase, String label, AtomicReference<Throwable> fatal
	) {
		long wall = Util.getNanos();
		TickContext.Local local = TickContext.local();
		// Snapshots the counters so only this cell's share is recorded in the finally.
		long hits = local.chunkHits, misses = local.chunkMisses, lockNanos = local.chunkLockNanos;
		TickContext.State state = TickContext.enter(level, true, cell.deferred());
		try {
			List<T> items = cell.items();
			for (int i = 0; i < items.size(); i++) {
				local.ticking = items.get(i);
				try {
					action.accept(items.get(i));
				}
				catch (Throwable thrown) {
					if (SkeinRefusal.in(thrown)) {
						TickContext.resetBrackets(); // a Skein refusal; see OrderedGroups.runGroup
						SkeinRefusal.swallowed(items.get(i), thrown);
						continue;
					}
					// Under RETHROW the throwable is stored and the cell stops; otherwise the item
					// is logged and demoted
					TickMetrics.recordFailure();
					if (SkeinConfig.Live.crashPolicy == SkeinConfig.CrashPolicy.RETHROW) {
						fatal.compareAndSet(null, thrown);
						// Stops the cell's remaining items; the finally still exits the context
						// and records metrics.
						return;
					}
					TickContext.resetBrackets();
					Skein.LOGGER.error("Skein: {} threw during parallel {} tick in {}", items.get(i), label, level.dimension().identifier(), thrown);
					Demotions.threw(items.get(i), level, thrown);
				}
			}
		}
		finally {
			local.ticking = null;
			TickContext.exit(state);
			TickMetrics.recordChunkAccess(local.chunkHits - hits, local.chunkMisses - misses, local.chunkLockNanos - lockNanos);
			TickMetrics.recordPhaseWork(phase, Util.getNanos() - wall);
		}
	}
}
