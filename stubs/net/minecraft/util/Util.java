// Stand-in for Minecraft's net.minecraft.util.Util: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util;

import java.util.List;

public final class Util {
    private Util() {
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    /** Fisher-Yates from the last position down, each pick drawn with nextInt(position). */
    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int position = list.size(); position > 1; position--) {
            int chosen = random.nextInt(position);
            list.set(position - 1, list.set(chosen, list.get(position - 1)));
        }
    }
}
