// Stand-in for Minecraft's net.minecraft.world.level.levelgen.LegacyRandomSource: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.util.RandomSource;
import net.minecraft.util.ThreadingDetector;

/** The 48-bit linear congruential generator of java.util.Random, on an atomic seed. */
public class LegacyRandomSource implements RandomSource {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long INCREMENT = 0xBL;
    private static final long MASK = (1L << 48) - 1;

    private final AtomicLong seed = new AtomicLong();
    private double nextNextGaussian;
    private boolean haveNextNextGaussian;

    public LegacyRandomSource(long seed) {
        setSeed(seed);
    }

    @Override
    public RandomSource fork() {
        return new LegacyRandomSource(nextLong());
    }

    @Override
    public PositionalRandomFactory forkPositional() {
        // The factory made here only holds the seed drawn from one nextLong and offers no methods,
        // while Minecraft's legacy positional factory can also derive random sources for
        // individual positions from that seed.
        return new Positional(nextLong());
    }

    @Override
    public void setSeed(long seed) {
        if (!this.seed.compareAndSet(this.seed.get(), (seed ^ MULTIPLIER) & MASK)) {
            throw ThreadingDetector.makeThreadingException("LegacyRandomSource", null);
        }
        this.haveNextNextGaussian = false;
    }

    /** One step; a concurrent step by another thread is reported, not silently merged. */
    private int next(int bits) {
        long before = this.seed.get();
        long after = (before * MULTIPLIER + INCREMENT) & MASK;
        if (!this.seed.compareAndSet(before, after)) {
            throw ThreadingDetector.makeThreadingException("LegacyRandomSource", null);
        }
        return (int) (after >> (48 - bits));
    }

    @Override
    public int nextInt() {
        return next(32);
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        if ((bound & (bound - 1)) == 0) {
            return (int) ((bound * (long) next(31)) >> 31);
        }
        int bits;
        int value;
        do {
            bits = next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    @Override
    public long nextLong() {
        int high = next(32);
        int low = next(32);
        return ((long) high << 32) + low;
    }

    @Override
    public boolean nextBoolean() {
        return next(1) != 0;
    }

    @Override
    public float nextFloat() {
        return next(24) * (1.0F / (1 << 24));
    }

    @Override
    public double nextDouble() {
        int high = next(26);
        int low = next(27);
        return (((long) high << 27) + low) * 0x1.0p-53;
    }

    @Override
    public double nextGaussian() {
        if (this.haveNextNextGaussian) {
            this.haveNextNextGaussian = false;
            return this.nextNextGaussian;
        }
        double v1;
        double v2;
        double s;
        do {
            v1 = 2 * nextDouble() - 1;
            v2 = 2 * nextDouble() - 1;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1 || s == 0);
        double multiplier = StrictMath.sqrt(-2 * StrictMath.log(s) / s);
        this.nextNextGaussian = v2 * multiplier;
        this.haveNextNextGaussian = true;
        return v1 * multiplier;
    }

    /** A positional factory carrying the seed it was forked with. */
    public record Positional(long seed) implements PositionalRandomFactory {
    }
}
