// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** One player's counters, by name. */
public class ServerStatsCounter {
    private final Map<String, Integer> values = new HashMap<>();

    public int getValue(String stat) {
        return values.getOrDefault(stat, 0);
    }

    public void increment(String stat, int by) {
        values.merge(stat, by, Integer::sum);
    }
}
