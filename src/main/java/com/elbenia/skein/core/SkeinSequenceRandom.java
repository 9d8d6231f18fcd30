/*
 * Wraps a RandomSource so that each overridden call runs while holding the supplied ReentrantLock,
 * and always releases it in a finally block, even when the wrapped call throws. Threads that go
 * through this wrapper with the same lock take turns on the sequence.
 */
package com.elbenia.skein.core;

import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

/**
 * A random sequence whose every call runs under a lock.
 */
public final class SkeinSequenceRandom implements RandomSource {
	private final RandomSource sequence;

	/**
	 * This lock may be shared with other code. Because it is reentrant, a thread that already
	 * holds it can call in again without deadlocking.
	 */
	private final ReentrantLock lock;

	public SkeinSequenceRandom(RandomSource sequence, ReentrantLock lock) {
		this.sequence = sequence;
		this.lock = lock;
	}

	@Override
	public RandomSource fork() {
		// The lock is taken before the try, so a failed lock() never reaches the unlock in
		// finally.
		this.lock.lock();

		try {
			return this.sequence.fork();
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public PositionalRandomFactory forkPositional() {
		this.lock.lock();

		try {
			return this.sequence.forkPositional();
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public void setSeed(long seed) {
		// Reseeding under the same lock keeps it from interleaving with a draw on another thread.
		this.lock.lock();

		try {
			this.sequence.setSeed(seed);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public int nextInt() {
		this.lock.lock();

		try {
			return this.sequence.nextInt();
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public int nextInt(int bound) {
		this.lock.lock();

		try {
			return this.sequence.nextInt(bound);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public long nextLong() {
		this.lock.lock();

		try {
			return this.sequence.nextLong();
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public boolean nextBoolean() {
		this.lock.lock();

		try {
			return this.sequence.nextBoolean();
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public float nextFloat() {
		this.lock.lock();

		try {
			return this.sequence.nextFloat();
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public double nextDouble() {
		this.lock.lock();

		try {
			return this.sequence.nextDouble();
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public double nextGaussian() {
		this.lock.lock();

		try {
			return this.sequence.nextGaussian();
		} finally {
			this.lock.unlock();
		}
	}
}
