// Stand-in for Minecraft's net.minecraft.util.RandomSource: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

public interface RandomSource {
    /** Seeded from a fixed start stepped per call, so a run is repeatable. */
    static RandomSource create() {
        return create(CreatedSeeds.NEXT.getAndAdd(0x9E3779B97F4A7C15L));
    }

    static RandomSource create(long seed) {
        return new LegacyRandomSource(seed);
    }

    RandomSource fork();

    PositionalRandomFactory forkPositional();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int origin, int bound) {
        if (origin >= bound) {
            throw new IllegalArgumentException("bound - origin is non positive");
        }
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default double triangle(double center, double maxDeviation) {
        return center + maxDeviation * (nextDouble() - nextDouble());
    }

    default void consumeCount(int count) {
        for (int i = 0; i < count; i++) {
            nextInt();
        }
    }
}

/** The seed sequence behind RandomSource.create(). */
final class CreatedSeeds {
    static final AtomicLong NEXT = new AtomicLong(0x5EED5EEDL);

    private CreatedSeeds() {
    }
}
