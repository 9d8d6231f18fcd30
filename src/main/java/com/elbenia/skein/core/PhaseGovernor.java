package com.elbenia.skein.core;

import com.elbenia.skein.SkeinConfig;

import net.minecraft.util.Util;

/**
 * Decides, phase by phase, whether parallel ticking is currently faster than serial ticking, from
 * measured phase times.
 *
 * <p>Each phase keeps a smoothed wall time for each mode. The losing mode is re-probed on a
 * backoff that grows with the gap between the two times and doubles with each probe that
 * confirms the incumbent; a probe that contradicts it resets the backoff.
 */
public final class PhaseGovernor {

	private static final int PHASES = TickMetrics.Phase.values().length;

	/**
	 * Base re-probe delay, in phase executions.
	 */
	private static final int PROBE_BASE = 100;

	private static final int PROBE_MIN = 100;

	/**
	 * Longest re-probe delay set by the timing ratio.
	 */
	private static final int PROBE_MAX = 2400;

	/**
	 * Smoothing shift: each sample moves the average by an eighth of the difference.
	 */
	private static final int SMOOTHING = 3;

	/**
	 * A sample counts for at most this many times the smoothed time, so one hiccup cannot swing it.
	 */
	private static final int CLAMP = 4;

	/**
	 * Zero means unmeasured. Stored samples are at least 1, so zero stays reserved for that.
	 */
	private final long[] parallelNanos = new long[PHASES];
	private final long[] serialNanos = new long[PHASES];

	/**
	 * Phase executions since the last probe, per phase.
	 */
	private final int[] sinceProbe = new int[PHASES];

	/**
	 * Probes in a row that confirmed the incumbent, per phase; lengthens the backoff.
	 */
	private final int[] confirmed = new int[PHASES];

	/**
	 * The decided mode for the phase currently in flight.
	 */
	private final boolean[] parallel = new boolean[PHASES];

	/**
	 * Whether this trip is a probe.
	 */
	private final boolean[] probing = new boolean[PHASES];

	/**
	 * When each phase's current trip began.
	 */
	private final long[] started = new long[PHASES];

	/**
	 * Set by {@link #requestEntityBurstProbe()} and spent by the next entity phase.
	 */
	private volatile boolean entityBurst;

	/**
	 * Makes the next entity phase run in parallel if eligible, measured as a probe when parallel is
	 * not the preferred mode.
	 */
	public void requestEntityBurstProbe() {
		entityBurst = true;
	}

	/**
	 * @param phase the phase about to run
	 * @param eligible whether the phase can run in parallel at all
	 * @return whether this phase runs in parallel
	 */
	public boolean begin(TickMetrics.Phase phase, boolean eligible) {
		int p = phase.ordinal();
		started[p] = Util.getNanos();
		boolean burst = phase == TickMetrics.Phase.ENTITIES && entityBurst;
		// The burst request is spent by the next entity phase
		if (phase == TickMetrics.Phase.ENTITIES) entityBurst = false;
		probing[p] = false;
		// When ineligible, wantsParallel is not called, so no probe is counted. A burst bypasses
		// it as well.
		parallel[p] = eligible && (burst || wantsParallel(p));
		// A burst that runs parallel against the preferred mode is measured as a probe
		if (burst && parallel[p] && !prefersParallel(p)) probing[p] = true;
		return parallel[p];
	}

	/**
	 * @param phase the phase asking
	 * @return the mode decided by the most recent {@link #begin(TickMetrics.Phase, boolean)} for this phase
	 */
	public boolean parallel(TickMetrics.Phase phase) {
		return parallel[phase.ordinal()];
	}

	/**
	 * Folds the trip into the phase's smoothed timing for the mode it ran in. A first sample, or a
	 * probe's, replaces the stored value; others are clamped and smoothed.
	 *
	 * @param phase the phase that just ran
	 */
	public void finish(TickMetrics.Phase phase) {
		int p = phase.ordinal();
		long elapsed = Util.getNanos() - started[p];
		// A negative sample would poison the average
		if (elapsed < 0) return;
		long[] nanos = parallel[p] ? parallelNanos : serialNanos;
		if (nanos[p] == 0 || probing[p]) {
			nanos[p] = Math.max(1, elapsed);
		}
		else {
			// With a stored 1000 and a sample of 10000: clamped to 4000, the average rises by 3000
			// >> 3 = 375, to 1375.
			long clamped = Math.min(elapsed, CLAMP * nanos[p]);
			nanos[p] = Math.max(1, nanos[p] + ((clamped - nanos[p]) >> SMOOTHING));
		}
		// A probe whose mode still loses lengthens the backoff; one that wins resets it
		if (probing[p]) {
			probing[p] = false;
			// Evaluated after the update, so a probed mode that now wins resets the count to 0.
			confirmed[p] = prefersParallel(p) == parallel[p] ? 0 : confirmed[p] + 1;
		}
	}

	/**
	 * @param phase the phase to read
	 * @return its smoothed parallel-mode wall time in nanoseconds, or 0 if never measured
	 */
	public long parallelNanos(TickMetrics.Phase phase) {
		return parallelNanos[phase.ordinal()];
	}

	/**
	 * @param phase the phase to read
	 * @return its smoothed serial-mode wall time in nanoseconds, or 0 if never measured
	 */
	public long serialNanos(TickMetrics.Phase phase) {
		return serialNanos[phase.ordinal()];
	}

	/**
	 * Re-probe delay: {@link #PROBE_BASE} times the ratio of the two timings, kept between
	 * {@link #PROBE_BASE} and {@link #PROBE_MAX}, and no more than the base doubled per confirmed
	 * probe (up to five doublings).
	 */
	private static int probeInterval(long first, long second, int confirmed) {
		long worst = Math.max(first, second);
		long best = Math.max(1, Math.min(first, second));
		long ratio = Math.max(1, worst / best);
		// Integer ratio: 5 ms against 1 ms gives 500. A ratio of 24 or more reaches the 2400
		// maximum.
		long floor = Math.min(PROBE_MAX, Math.max(PROBE_BASE, PROBE_BASE * ratio));
		// Five doublings give 3200, above PROBE_MAX, so after enough confirmed probes the ratio
		// floor alone decides.
		return (int) Math.min(floor, PROBE_BASE * (1L << Math.min(confirmed, 5)));
	}

	/**
	 * Parallel wins when it is faster by more than a sixteenth; with a side unmeasured, parallel is
	 * preferred until it has been measured.
	 */
	private boolean prefersParallel(int p) {
		long par = parallelNanos[p];
		long ser = serialNanos[p];
		// Parallel must beat serial by a sixteenth: a parallel time of 1600 needs serial above
		// 1700.
		if (par != 0 && ser != 0) return par + (par >> 4) < ser;
		// With only parallel measured this returns false, so serial gets its first sample next.
		return par == 0;
	}

	private boolean wantsParallel(int p) {
		// When not adaptive, eligible phases always run in parallel and no probe is ever counted.
		if (!SkeinConfig.Live.adaptive) return true;

		boolean current = prefersParallel(p);
		// The counter advances only once both modes have a sample.
		if (parallelNanos[p] != 0 && serialNanos[p] != 0
			&& ++sinceProbe[p] >= probeInterval(parallelNanos[p], serialNanos[p], confirmed[p])) {
			sinceProbe[p] = 0;
			probing[p] = true;
			// The probe runs the mode that currently loses.
			return !current;
		}
		return current;
	}
}
