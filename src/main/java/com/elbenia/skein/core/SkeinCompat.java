package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;

/**
 * Which in-level phases stay off because of installed mods that conflict with them, and which
 * installed mod replaces Skein's threading outright.
 */
public final class SkeinCompat {
    private SkeinCompat() {}

    /**
     * Written only by scan; the query methods only read it.
     */
    private static final Map<TickMetrics.Phase, String> BLOCKED = new EnumMap<>(TickMetrics.Phase.class);

    private static final TickMetrics.Phase[] IN_LEVEL = {
            TickMetrics.Phase.SCHEDULED_TICKS,
            TickMetrics.Phase.RANDOM_TICKS,
            TickMetrics.Phase.SPAWNING,
            TickMetrics.Phase.ENTITIES,
            TickMetrics.Phase.BLOCK_ENTITIES,
    };

    public static boolean allows(TickMetrics.Phase phase) {
        // The isEmpty test gives the same answer as containsKey alone. It just skips the lookup
        // when nothing is blocked.
        return BLOCKED.isEmpty() || !BLOCKED.containsKey(phase);
    }

    /** The reason a phase is blocked, or null when it is not. */
    public static String reason(TickMetrics.Phase phase) {
        return BLOCKED.get(phase);
    }

    /** Whether any phase is blocked. */
    public static boolean any() {
        return !BLOCKED.isEmpty();
    }

    /**
     * Rebuild the blocked list from the installed mods and the general.ignoreModConflicts setting.
     */
    public static void scan() {
        // Cleared first, so a rescan after a settings change drops blocks that no longer apply.
        BLOCKED.clear();
        final String mod = hostileMod();
        if (mod == null) return;
        // Lithium can run alongside when its conflicting features are turned off in its config.
        if (LithiumCompat.installed()) {
            final List<LithiumCompat.Conflict> conflicts = LithiumCompat.stillEnabled();
            if (conflicts.isEmpty()) {
                Skein.LOGGER.info("Skein: Lithium is installed and the features that conflict with in-level threading are all disabled, so both are running. Skein spreads the work; Lithium makes it cheaper.");
                return;
            }
            // Conflicts remain and no override is set, so every in-level phase is blocked with
            // this message.
            if (!SkeinConfig.Live.ignoreModConflicts) {
                final String reason = "Skein: Lithium is installed and " + conflicts.size()
                        + " of its features cache per-level state that in-level threading cannot survive, so scheduled ticks, random ticks, spawning, entities and block entities are off. "
                        + "Skein asks Lithium to turn these off, but its config turns them back on. To use both, set these in "
                        + LithiumCompat.configurationFile() + " and restart:"
                        + LithiumCompat.instructions(conflicts)
                        + "\n  The remaining Lithium optimisations stay enabled. Dimension threading follows its own settings and compatibility limits.";
                for (var phase : IN_LEVEL) BLOCKED.put(phase, reason);
                Skein.LOGGER.warn("{}", reason);
                return;
            }
        }
        // Reached only with the override on. Nothing is blocked, and only the warning is logged.
        if (SkeinConfig.Live.ignoreModConflicts) {
            Skein.LOGGER.warn("Skein: {} is installed and caches per-level state on hot tick paths, which the in-level phases are not safe next to. general.ignoreModConflicts is on, so they are running anyway. Expect blocks placed in the wrong chunk, fires nothing lit, and hangs inside an unsynchronised map; a stalled phase dumps every worker's stack after ten seconds.", mod);
            return;
        }
        // Without the override, every in-level phase is blocked with the general reason.
        final String reason = mod + " caches per-level state on hot tick paths -- a shared mutable BlockPos in the chunk loop, a WeakHashMap of block entities on the world border, a chunk cache on the chunk source, entity sections created from hopper ticks. "
                + "Each of those is silent corruption or a hang rather than a crash, and there is no way to test for the ones nobody has found yet. Dimension threading still runs: it gives each level one thread, which is the assumption those caches are built on. "
                + "Set general.ignoreModConflicts=true to run the in-level phases anyway.";
        for (var phase : IN_LEVEL) BLOCKED.put(phase, reason);
        Skein.LOGGER.warn("Skein: {} detected; scheduled ticks, random ticks, spawning, entities and block entities are off.", mod);
        Skein.LOGGER.warn("Skein: {}", reason);
    }

    /** The cached message naming a rival mod, null when none is installed. */
    private static volatile String rival;

    /** Whether {@link #rival} has been determined. */
    private static volatile boolean rivalChecked;

    /**
     * A message naming an installed mod that threads levels on its own, or null when there is none.
     * The answer is not cached while the mod list is unavailable.
     */
    public static String rival() {
        // Not locked, so two threads may both compute; they reach the same answer. rival is
        // written before rivalChecked, so a reader that sees rivalChecked true also sees rival.
        if (!rivalChecked) {
            String mod = null;
            final var loaded = ModList.get();
            // A null mod list means loading has not finished, so nothing is cached.
            if (loaded != null && loaded.isLoaded("async")) {
                mod = "Async is installed. It ticks entities on threads of its own and runs spawning and random ticks on another, alongside the rest of the tick, and the thread that waits for its entities runs every dimension's chunk tasks. " +
                        "Skein's passes rest on nothing else writing a level while they run, and on each dimension's tasks running on its own thread, so Skein is off. Remove one of the two.";
            } else if (loaded != null && loaded.isLoaded("dimthread")) {
                mod = "DimThreads is installed. It already ticks each dimension on a thread of its own and rewrites redstone wire to do it, so Skein is off rather than run a second scheduler over the same levels. Remove one of the two.";
            }
            // Nothing is cached yet, so a later call checks again.
            if (loaded == null) return null;
            rival = mod;
            rivalChecked = true;
        }
        return rival;
    }

    private static String hostileMod() {
        if (LithiumCompat.installed()) return "Lithium";
        return null;
    }
}
