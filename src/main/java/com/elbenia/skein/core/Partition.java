package com.elbenia.skein.core;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/**
 * Scatters items over a {@link Grid} into pass cells and a serial list; owns the cells so they are
 * built and recycled in one place.
 *
 * <p>Usage is one phase at a time: {@link #begin}, one {@code place}/{@code file}/{@code pin} per
 * item, then read the buckets.
 */
public final class Partition<T> {

	/**
	 * Total pass buckets: the normal grid's passes, then the wide grid's from {@link #WIDE_PASS}.
	 */
	public static final int PASSES = 18;

	/**
	 * Index of the first wide-grid pass.
	 */
	public static final int WIDE_PASS = 9;

	/**
	 * Fewest kept wide items worth partitioning; fewer run serially.
	 */
	static final int MIN_WIDE = 8;

	/**
	 * Wide regions span at most this many configured wide spans.
	 */
	private static final int MAX_WIDE_REGIONS = 4;

	/**
	 * One spatial bucket: the items of one pass inside one cell, with the buffer their ticks defer
	 * writes into.
	 */
	public static final class Cell<T> {
		/**
		 * The packed cell coordinate, cached for sorting; assigned when the cell is first opened.
		 */
		long key;
		/**
		 * The items of this cell.
		 */
		final ObjectArrayList<T> items = new ObjectArrayList<>();
		/**
		 * The buffer through which the cell's ticks record their deferred mutations.
		 */
		final DeferredBuffer deferred = new DeferredBuffer();

		/**
		 * @return the cell's items, in the order they will tick
		 */
		public List<T> items() {
			return items;
		}

		/**
		 * @return the cell's deferred-mutation buffer
		 */
		public DeferredBuffer deferred() {
			return deferred;
		}
	}

	/**
	 * Biggest cell first; ties broken by key so the order is deterministic.
	 */
	private final Comparator<Cell<T>> longestFirst = Comparator.comparingInt((Cell<T> cell) -> -cell.items.size()).thenComparingLong(cell -> cell.key);

	/**
	 * Cell lookup per pass, by packed cell coordinate.
	 */
	private final List<Long2ObjectMap<Cell<T>>> index = new ArrayList<>(PASSES);

	/**
	 * Buckets 0 to 8 hold normal-grid cells; buckets 9 to 17 hold wide-grid cells, offset by
	 * WIDE_PASS.
	 */
	private final List<ObjectArrayList<Cell<T>>> passes = new ArrayList<>(PASSES);
	/**
	 * Emptied cells are parked instead of freed, so a reused partition stops allocating in steady state.
	 */
	private final List<Cell<T>> spare = new ArrayList<>();

	/**
	 * Items that run serially: pinned items, and wide items that fit no pass.
	 */
	private final ObjectArrayList<T> serial = new ObjectArrayList<>();

	/**
	 * Every item placed, filed or pinned this phase, in the order it arrived.
	 */
	private final List<T> all = new ArrayList<>();

	/**
	 * Items too wide for the normal grid, before {@link #fileWide()}; their spans are kept in
	 * {@link #wideSpans} as flat {@code minX, maxX, minZ, maxZ} quads in lockstep.
	 */
	private final ObjectArrayList<T> wide = new ObjectArrayList<>();
	/**
	 * Four doubles per wide item, so 64 slots hold 16 items before the array doubles.
	 */
	private double[] wideSpans = new double[64];
	/**
	 * Scratch space: the kept widths are sorted in place here.
	 */
	private double[] wideWidths = new double[16];

	/**
	 * The phase's grid, and the coarser grid wide items are filed on.
	 */
	private Grid grid = new Grid(128, 32);
	/**
	 * Replaced in fileWide whenever the computed region or margin differs from this one.
	 */
	private Grid wideGrid = new Grid(256, 32);

	/**
	 * Smoothed effective cell count per thread, from {@link #measureCrowding}.
	 */
	private double crowding;

	/**
	 * Crowded flag, set by the driver.
	 */
	private boolean crowded;

	/**
	 * Calls to {@link #remeasure} since the last measurement was due.
	 */
	private int crowdedTicks;

	/**
	 * Creates every pass's bucket and index up front.
	 */
	public Partition() {
		for (int i = 0; i < PASSES; i++) {
			passes.add(new ObjectArrayList<>());
			index.add(new Long2ObjectOpenHashMap<>());
		}
	}

	/**
	 * Starts a phase: recycles the previous phase's cells and items, and adopts {@code grid}.
	 *
	 * @param grid the partitioning parameters for this phase's positions
	 */
	public void begin(Grid grid) {
		this.grid = grid;
		for (List<Cell<T>> pass : this.passes) {
			for (Cell<T> cell : pass) recycle(cell);
			pass.clear();
		}
		// Cleared together with the passes, since recycled cells return later under new keys.
		for (Long2ObjectMap<Cell<T>> index : this.index) index.clear();
		this.serial.clear();
		this.all.clear();
		this.wide.clear();
	}

	/**
	 * Files one item by its extent into the cell the grid locates it in; an item the grid cannot
	 * locate on either axis is held for {@link #fileWide()}.
	 *
	 * @param item the item being filed
	 * @param xMin extent lower bound in x
	 * @param xMax extent upper bound in x
	 * @param zMin extent lower bound in z
	 * @param zMax extent upper bound in z
	 */
	public void place(T item, double xMin, double xMax, double zMin, double zMax) {
		all.add(item);
		// Grid.NO_CELL marks an extent the grid cannot locate on that axis.
		long x = grid.locate(xMin, xMax), z = grid.locate(zMin, zMax);
		if (x == Grid.NO_CELL || z == Grid.NO_CELL) {
			int base = wide.size() * 4;
			if (base + 4 > wideSpans.length) wideSpans = Arrays.copyOf(wideSpans, wideSpans.length * 2);
			wideSpans[base] = xMin;
			wideSpans[base + 1] = xMax;
			wideSpans[base + 2] = zMin;
			wideSpans[base + 3] = zMax;
			wide.add(item);
			return;
		}

		// The high bits give the region coordinate and the low two bits the sub-position that
		// chooses the pass. x = 9 gives region 2, sub 1; x = -3 gives region -1, sub 1, because
		// the shift is arithmetic.
		long cellKey = ChunkPos.pack((int) (x >> 2), (int) (z >> 2));
		cellFor(grid.pass((int) (x & 3), (int) (z & 3)), cellKey).items.add(item);
	}

	/**
	 * Records an item in {@link #all} without placing it in any bucket.
	 *
	 * @param item the item being recorded
	 */
	public void file(T item) {
		all.add(item);
	}

	/**
	 * Files the wide items {@link #place} held back onto the wide grid. Items at least as wide as the
	 * grid's wide admit, all of them when fewer than {@link #MIN_WIDE} remain, and any the wide grid
	 * cannot locate run serially.
	 */
	public void fileWide() {
		int count = wide.size();
		if (count == 0) return;

		// Keep only items narrower than the wide admit; wider ones run serially
		if (wideWidths.length < count) wideWidths = new double[Math.max(count, wideWidths.length * 2)];
		double admit = grid.wideAdmit();
		int kept = 0;
		for (int i = 0; i < count; i++) {
			int base = i * 4;
			double width = Math.max(wideSpans[base + 1] - wideSpans[base], wideSpans[base + 3] - wideSpans[base + 2]);
			T item = wide.get(i);
			// The negated test also sends NaN widths to serial.
			if (!(width < admit)) {
				serial.add(item);
				continue;
			}
			int to = kept * 4;
			// Compacts in place. kept never exceeds i, so a copy never overwrites an unread quad.
			if (to != base) System.arraycopy(wideSpans, base, wideSpans, to, 4);
			wide.set(kept, item);
			wideWidths[kept++] = width;
		}
		wide.size(kept);
		if (kept < MIN_WIDE) {
			serial.addAll(wide);
			wide.clear();
			return;
		}

		// Size regions for the width at the 7/8 quantile
		Arrays.sort(wideWidths, 0, kept);
		// With 8 kept items this picks index 6; with 20 it picks index 16.
		double quantileWidth = wideWidths[(kept - 1) * 7 / 8];

		// Region size in 32-block steps, capped at four configured wide spans, and never below the
		// normal region plus 32
		int margin = grid.margin();
		double needed = 4 * margin + 2 * quantileWidth;
		double configured = grid.wideAdmit() + 2 * margin;
		int cap = 32 * (int) Math.floor(configured * MAX_WIDE_REGIONS / 32);
		// With margin 32, quantile width 100 and wide admit 200: needed is 328, configured is 264,
		// cap is 1056, and region is 32 * 11 = 352.
		int region = needed >= cap ? cap : Math.min(cap, 32 * (int) Math.ceil(needed / 32));
		// With a 128-block normal grid this floor is 160, which keeps wide regions strictly
		// coarser.
		region = Math.max(region, grid.regionBlocks() + 32);
		if (wideGrid.regionBlocks() != region || wideGrid.margin() != margin) wideGrid = new Grid(region, margin);

		for (int i = 0; i < kept; i++) {
			int base = i * 4;
			T item = wide.get(i);
			long x = wideGrid.locate(wideSpans[base], wideSpans[base + 1]);
			long z = wideGrid.locate(wideSpans[base + 2], wideSpans[base + 3]);
			if (x == Grid.NO_CELL || z == Grid.NO_CELL) {
				serial.add(item);
				continue;
			}

			long cellKey = ChunkPos.pack((int) (x >> 2), (int) (z >> 2));
			cellFor(WIDE_PASS + wideGrid.pass((int) (x & 3), (int) (z & 3)), cellKey).items.add(item);
		}
		// wideSpans is not cleared; the next phase overwrites it from slot 0.
		wide.clear();
	}

	/**
	 * Records an item to run serially, without consulting the grid.
	 *
	 * @param item the item to run serially
	 */
	public void pin(T item) {
		all.add(item);
		this.serial.add(item);
	}

	/**
	 * @return every item placed, filed or pinned this phase, in arrival order
	 */
	public List<T> all() {
		return all;
	}

	/**
	 * @return the items that run serially
	 */
	public List<T> serial() {
		return serial;
	}

	/**
	 * @param pass the pass index
	 * @return that pass's cells, unordered until {@link #sort()}
	 */
	public List<Cell<T>> pass(int pass) {
		return passes.get(pass);
	}

	/**
	 * Orders every pass biggest-cell-first.
	 *
	 * @return the number of items held in cells
	 */
	public int sort() {
		int parallel = 0;
		for (ObjectArrayList<Cell<T>> pass : passes) {
			// Keys are unique within a pass, so the comparator is a total order and the unstable
			// sort gives a deterministic result.
			pass.unstableSort(longestFirst);
			for (Cell<T> cell : pass) parallel += cell.items.size();
		}
		return parallel;
	}

	/**
	 * @return the grid this phase was partitioned by
	 */
	public Grid grid() {
		return grid;
	}

	/**
	 * Measures the effective number of cells per pass (total squared over the sum of squared cell
	 * sizes), weighted by each pass's items and divided by the thread count, and folds it into the
	 * smoothed {@link #crowding()}.
	 *
	 * @return this measurement, or the smoothed value when no pass holds items
	 */
	public double measureCrowding(int workers) {
		double weight = 0;
		long items = 0;
		for (int i = 0; i < grid.passes(); i++) {
			List<Cell<T>> pass = passes.get(i);
			if (pass.isEmpty()) continue;
			long passItems = 0;
			double squares = 0;
			for (Cell<T> cell : pass) {
				int n = cell.items.size();
				passItems += n;
				squares += (double) n * n;
			}
			if (passItems == 0) continue;
			// Effective cells are N² / Σn². Cells of 6 and 2 items give 64 / 40 = 1.6, weighted by
			// the pass's 8 items.
			weight += passItems * (passItems * (double) passItems / squares);
			items += passItems;
		}
		if (items == 0) return crowding;
		double mean = weight / items;
		double measured = mean / Math.max(1, workers);
		// Zero means not yet measured, so the first sample seeds the value; later samples move it
		// a tenth of the way.
		crowding = crowding == 0 ? measured : crowding + 0.1 * (measured - crowding);
		return measured;
	}

	/**
	 * @return the smoothed crowding measurement
	 */
	public double crowding() {
		return crowding;
	}

	/**
	 * @return the crowded flag
	 */
	public boolean crowded() {
		return crowded;
	}

	/**
	 * @param crowded the new crowded flag
	 */
	public void crowded(boolean crowded) {
		this.crowded = crowded;
	}

	/**
	 * @param interval calls between measurements
	 * @return whether a measurement is due now
	 */
	public boolean remeasure(int interval) {
		// An interval of 1 or less makes every call due.
		if (++crowdedTicks < interval) return false;
		crowdedTicks = 0;
		return true;
	}

	/**
	 * Moves one pass's items to serial and recycles its cells.
	 *
	 * @param pass the pass to fold into serial
	 */
	public void collapse(int pass) {
		List<Cell<T>> cells = passes.get(pass);
		for (Cell<T> cell : cells) {
			serial.addAll(cell.items);
			recycle(cell);
		}
		cells.clear();
	}

	/**
	 * Drops every held item and deferred write.
	 */
	public void release() {
		// Cells stay in their passes with nothing in them; the next begin recycles them.
		for (List<Cell<T>> pass : passes) {
			for (Cell<T> cell : pass) {
				cell.items.clear();
				cell.deferred.clear();
			}
		}
		serial.clear();
		all.clear();
		wide.clear();
	}

	/**
	 * @param pass the pass bucket to search or grow
	 * @param cellKey packed coordinate that identifies the cell within the pass
	 * @return the existing cell, or a recycled/new one registered in this phase
	 */
	private Cell<T> cellFor(int pass, long cellKey) {
		Long2ObjectMap<Cell<T>> index = this.index.get(pass);
		Cell<T> cell = index.get(cellKey);
		if (cell == null) {
			// A reused cell's stale key is overwritten here before it is indexed.
			cell = spare.isEmpty() ? new Cell<>() : spare.remove(spare.size() - 1);
			cell.key = cellKey;
			index.put(cellKey, cell);
			passes.get(pass).add(cell);
		}
		return cell;
	}

	/**
	 * Empties a cell for reuse and parks it in the spare pool; its key stays stale until reassigned.
	 */
	private void recycle(Cell<T> cell) {
		cell.items.clear();
		spare.add(cell);
	}
}
