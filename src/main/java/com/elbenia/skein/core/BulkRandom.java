package com.elbenia.skein.core;

import com.elbenia.skein.Skein;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.util.RandomSource;
import net.minecraft.util.ThreadingDetector;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

/**
 * Draws many values from a {@code LegacyRandomSource} at once, stepping its linear congruential
 * state directly while producing exactly the values and final state that one-at-a-time calls would.
 *
 * <p>Gated by a self-test: if the bulk path does not reproduce the source's own draws, it turns
 * itself off and callers fall back to individual calls.
 */
public final class BulkRandom {
    /**
     * The same 48-bit linear congruential constants java.util.Random uses.
     */
    private static final long MULTIPLIER = 25_214_903_917L;
    private static final long INCREMENT = 11L;
    private static final long MASK = (1L << 48) - 1;
    // nextFloat's divisor as a multiplier (a power of two): the multiply is bit-identical to the divide.
    private static final float FLOAT_MULTIPLIER = 1.0f / (1 << 24);

    private BulkRandom() {
    }

    /**
     * Evaluated once at class initialisation; the result never changes afterwards.
     */
    private static final boolean REPRODUCES = selfTest();

    /** Whether the fast path is live; false means every caller simply keeps its original sequential code. */
    public static boolean reproduces() {
        return REPRODUCES;
    }

    /**
     * Whether {@code level}'s randomness is confined: either it is a {@link SkeinRandom}, or nothing
     * is currently being deferred.
     */
    public static boolean confined(Level level) {
        return level.getRandom() instanceof SkeinRandom || !TickContext.deferring();
    }

    private static boolean bulk(RandomSource random) {
        // Exact class match only: a subclass could draw differently from the stepped formula.
        return REPRODUCES && random.getClass() == LegacyRandomSource.class;
    }

    /**
     * Fills {@code out} with the next {@code out.length} values of {@code random.nextFloat()}, in order,
     * advancing {@code random} exactly as that many calls would.
     */
    public static void nextFloats(RandomSource random, float[] out) {
        if (!bulk(random)) {
            for (int i = 0; i < out.length; i++) {
                out[i] = random.nextFloat();
            }
            return;
        }
        AtomicLong seed = ((Seeded) random).skein$seed();
        long raw = seed.get();
        // The seed is read once, all values are computed from it, and then it is published with a
        // single compare-and-set.
        publish(seed, raw, floats(raw, out));
    }

    /**
     * Shuffles {@code list} with {@code random}, consuming the source exactly as {@code Util.shuffle}
     * does and reproducing its permutation. Returns false without touching the list when the bulk
     * path does not apply to the source.
     */
    public static boolean shuffle(List<?> list, RandomSource random) {
        if (!bulk(random)) {
            return false;
        }
        AtomicLong seed = ((Seeded) random).skein$seed();
        long raw = seed.get();
        publish(seed, raw, shuffle(raw, list));
        return true;
    }

    // nextFloat: one LCG step, then the top 24 of the 48 state bits scaled into [0, 1).
    private static long floats(long raw, float[] out) {
        for (int i = 0; i < out.length; i++) {
            raw = (raw * MULTIPLIER + INCREMENT) & MASK;
            // raw >> 24 leaves 24 bits, in [0, 2^24). Scaling by 2^-24 lands in [0, 1); for
            // example, 2^23 gives 0.5.
            out[i] = (int) (raw >> 24) * FLOAT_MULTIPLIER;
        }
        return raw;
    }

    // Swaps from the last position down, each choice drawn like nextInt(bound) from the top 31 state bits:
    // a power-of-two bound scales directly, any other rejects draws that would bias the remainder.
    private static long shuffle(long raw, List<?> list) {
        // A list of size 0 or 1 consumes no draws and is left unchanged.
        for (int position = list.size(); position > 1; position--) {
            int chosen;
            // Power-of-two test: 8 & 7 == 0, while 6 & 5 != 0.
            if ((position & (position - 1)) == 0) {
                raw = (raw * MULTIPLIER + INCREMENT) & MASK;
                // Scales 31 bits into [0, position). For example, position 4 with bits = 2^30
                // gives 2.
                chosen = (int) ((position * (long) (int) (raw >> 17)) >> 31);
            } else {
                for (;;) {
                    raw = (raw * MULTIPLIER + INCREMENT) & MASK;
                    int bits = (int) (raw >> 17);
                    int value = bits % position;
                    // The sum overflows to negative when bits falls in the last incomplete run of
                    // size position. Those draws are retried so every remainder stays equally
                    // likely.
                    if (bits - value + (position - 1) >= 0) {
                        chosen = value;
                        break;
                    }
                }
            }
            swap(list, position - 1, chosen);
        }
        return raw;
    }

    private static <T> void swap(List<T> list, int first, int second) {
        // list.set returns the element it replaced, which completes the swap in one line.
        list.set(first, list.set(second, list.get(first)));
    }

    // compare-and-set turns a concurrent change of the seed into the vanilla threading exception instead of a torn stream.
    private static void publish(AtomicLong seed, long before, long after) {
        if (!seed.compareAndSet(before, after)) {
            throw ThreadingDetector.makeThreadingException("LegacyRandomSource", null);
        }
    }

    private static boolean selfTest() {
        try {
            long[] seeds = {0L, 1L, -7L, MULTIPLIER, 123_456_789_012L};
            for (long seed : seeds) {
                // Two sources on the same seed: one drawn from normally, one advanced by the bulk path.
                RandomSource reference = new LegacyRandomSource(seed);
                RandomSource stepped = new LegacyRandomSource(seed);
                AtomicLong state = ((Seeded) stepped).skein$seed();
                float[] bulk = new float[257];
                long start = state.get();
                publish(state, start, floats(start, bulk));
                for (float value : bulk) {
                    if (Float.floatToIntBits(value) != Float.floatToIntBits(reference.nextFloat())) {
                        return fail();
                    }
                }
                // The shuffle covers both the power-of-two and the rejection branch, and the state
                // left behind must match for the next draw.
                List<Integer> steppedOrder = new ArrayList<>();
                for (int i = 0; i < 1500; i++) {
                    steppedOrder.add(i);
                }
                List<Integer> referenceOrder = new ArrayList<>(steppedOrder);
                Util.shuffle(referenceOrder, reference);
                start = state.get();
                publish(state, start, shuffle(start, steppedOrder));
                // Comparing nextLong on both sources checks that the bulk path left the seed
                // exactly where vanilla's did.
                if (!steppedOrder.equals(referenceOrder) || reference.nextLong() != stepped.nextLong()) {
                    return fail();
                }
            }
            return true;
        } catch (RuntimeException | LinkageError e) {
            Skein.LOGGER.warn("Skein: bulk random draws disabled; the self-test could not run", e);
            return false;
        }
    }

    private static boolean fail() {
        Skein.LOGGER.warn("Skein: LegacyRandomSource does not draw as vanilla's does (another mod changed"
                + " it?); explosions take their random draws one at a time");
        return false;
    }

    /** Access to the seed field a {@link LegacyRandomSource} carries. */
    public interface Seeded {
        AtomicLong skein$seed();
    }
}
