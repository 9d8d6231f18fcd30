package com.elbenia.skein.core;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

/**
 * A random source that hands deferring tick work the task's own random and everyone else the
 * shared one.
 *
 * <p>Seeding always goes to the shared source.</p>
 */
public final class SkeinRandom implements RandomSource {
	private final RandomSource shared;

	public SkeinRandom(RandomSource shared) {
		this.shared = shared;
	}

	/** The wrapped shared source. */
	public RandomSource shared() {
		return this.shared;
	}

	/** Asks which source applies <em>now</em> rather than caching one at wrap time. */
	private RandomSource pick() {
		// TickContext.random() is the running task's own source. Every other caller shares one.
		return TickContext.deferring() ? TickContext.random() : this.shared;
	}

	/** The source a call would use right now. */
	public RandomSource current() {
		return this.pick();
	}

	@Override
	public RandomSource fork() {
		// A fork draws from the source chosen now, so during deferred work it advances the task's
		// random, not the shared one.
		return this.pick().fork();
	}

	@Override
	public PositionalRandomFactory forkPositional() {
		return this.pick().forkPositional();
	}

	@Override
	public void setSeed(long seed) {
		// Always the shared source, even while deferring, so seeding never touches a task's
		// random.
		this.shared.setSeed(seed);
	}

	@Override
	public int nextInt() {
		return this.pick().nextInt();
	}

	@Override
	public int nextInt(int bound) {
		return this.pick().nextInt(bound);
	}

	@Override
	public int nextInt(int origin, int bound) {
		return this.pick().nextInt(origin, bound);
	}

	@Override
	public int nextIntBetweenInclusive(int min, int max) {
		return this.pick().nextIntBetweenInclusive(min, max);
	}

	@Override
	public long nextLong() {
		return this.pick().nextLong();
	}

	@Override
	public boolean nextBoolean() {
		return this.pick().nextBoolean();
	}

	@Override
	public float nextFloat() {
		return this.pick().nextFloat();
	}

	@Override
	public double nextDouble() {
		return this.pick().nextDouble();
	}

	@Override
	public double nextGaussian() {
		return this.pick().nextGaussian();
	}

	@Override
	public double triangle(double center, double maxDeviation) {
		return this.pick().triangle(center, maxDeviation);
	}

	@Override
	public void consumeCount(int count) {
		this.pick().consumeCount(count);
	}
}
