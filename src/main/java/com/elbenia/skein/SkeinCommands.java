/*
 * Registers the /skein command for gamemaster-level sources and answers its three subcommands,
 * each returning 1 as the command result. status builds a report line by line from the live
 * config, the pool, Hooks, TickMetrics, the overworld's entity partition and phase governor,
 * per-dimension averages, Demotions and SkeinCompat. reload only marks the config stale, leaving
 * the actual re-read to the next tick. unquarantine clears the quarantined and reach-across
 * dimension sets and the demotion list, then reports how many entries it returned to parallel
 * ticking.
 */
package com.elbenia.skein;

import com.elbenia.skein.core.Demotions;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.ExplosionRays;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.Partition;
import com.elbenia.skein.core.PhaseGovernor;
import com.elbenia.skein.core.SkeinCompat;
import com.elbenia.skein.core.SkeinLevel;
import com.elbenia.skein.core.SkeinPool;
import com.elbenia.skein.core.TickMetrics;
import com.elbenia.skein.core.TrackingPass;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /skein}: the status, reload and unquarantine subcommands.
 */
public final class SkeinCommands {
    private SkeinCommands() {}

    public static void register(RegisterCommandsEvent event) {
        // Every subcommand inherits the permission check on the root literal.
        var root = Commands.literal("skein")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("status").executes(ctx -> status(ctx.getSource())))
                .then(Commands.literal("reload").executes(ctx -> reload(ctx.getSource())))
                .then(Commands.literal("unquarantine").executes(ctx -> unquarantine(ctx.getSource())));
        event.getDispatcher().register(root);
    }

    private static int status(CommandSourceStack source) {
        // Read once so all lines use the same value; it is null when no server pool exists.
        SkeinPool p = Skein.pool();
        source.sendSuccess(() -> Component.literal("Skein").withStyle(ChatFormatting.AQUA), false);
        // With the mod disabled only the state and hook lines are shown and the rest of the report
        // is skipped.
        if (!SkeinConfig.Live.enabled) {
            String rival = SkeinCompat.rival();
            // Tells apart a rival mod, the config switch and a lost core hook.
            source.sendSuccess(() -> line("state", rival != null ? "disabled: " + rival
                    : Hooks.allows(Hooks.Feature.CORE) ? "disabled (general.enabled=false)"
                    : "disabled: another mod changed code Skein depends on"), false);
            source.sendSuccess(() -> line("hooks", Hooks.summary()), false);
            return 1;
        }
        // Shows "none" when the pool is null.
        source.sendSuccess(() -> line("workers", p == null ? "none" : String.valueOf(p.size())), false);
        source.sendSuccess(() -> line("cells", SkeinConfig.Live.regionChunks + " chunks, "
                + SkeinConfig.Live.borderMargin + "-block margin"), false);
        source.sendSuccess(() -> line("phases", phases()), false);
        source.sendSuccess(() -> line("hooks", Hooks.summary()), false);
        // Missing hooks with an empty feature set are not listed.
        for (Hooks.Missing m : Hooks.missing()) {
            if (!m.features().isEmpty())
                source.sendSuccess(() -> Component.literal("  missing hook: " + m.describe())
                        .withStyle(ChatFormatting.YELLOW), false);
        }
        // When the other dimensions tick in turn, the overlap figures are replaced by a note.
        if (DimensionTicker.inTurn()) {
            source.sendSuccess(() -> line("dimension overlap",
                    "none: the other dimensions are nearly idle, so they tick in turn on the server thread"), false);
        } else {
            source.sendSuccess(() -> line("dimension overlap",
                    String.format("%.2fx  (%.2fms level work in %.2fms wall)",
                            TickMetrics.speedup(), TickMetrics.workNanos() / 1e6, TickMetrics.wallNanos() / 1e6)), false);
        }
        for (TickMetrics.Phase ph : TickMetrics.Phase.values()) {
            TickMetrics.Stats st = TickMetrics.of(ph);
            if (st.ran())
                source.sendSuccess(() -> line("  " + ph.label(), String.format(
                        "%.2fx  (%.2fms in %.2fms) %d cells over %d passes, %d parallel / %d serial, %d deferred",
                        st.overlap(), st.workMillis(), st.wallMillis(), st.cells(), st.passes(),
                        st.parallel(), st.serial(), st.deferred())), false);
        }
        // The entity grid and adaptive governor lines describe the overworld only.
        net.minecraft.server.level.ServerLevel overworld = source.getServer().overworld();
        Partition<?> entityGrid = ((SkeinLevel) overworld).skein$entityPartition();
        // A crowding of zero leaves the grid line out.
        if (entityGrid.crowding() > 0.0) {
            source.sendSuccess(() -> line("  entity grid (overworld)",
                    String.format("%s passes; on four, %.1f cells per thread",
                            entityGrid.grid().offsets() == 3 ? "nine" : "four", entityGrid.crowding())), false);
        }
        if (TickMetrics.clusterEntities() > 0) {
            // Clamped to 1 so the width never divides by zero; for 120 entities and 0 levels the
            // width prints as 120.
            long levels = Math.max(1, TickMetrics.clusterLevels());
            source.sendSuccess(() -> line("  cluster tier", String.format(
                    "%d entities over %d levels (%.0f wide), %d slices, reach %.1f",
                    TickMetrics.clusterEntities(), TickMetrics.clusterLevels(),
                    (double) TickMetrics.clusterEntities() / levels, TickMetrics.clusterTasks(),
                    SkeinConfig.Live.clusterReach)), false);
        }
        if (ExplosionRays.casts() > 0) {
            source.sendSuccess(() -> line("  explosion rays", ExplosionRays.casts() + " explosions cast on the pool"), false);
        }
        if (TrackingPass.walks() > 0) {
            source.sendSuccess(() -> line("  entity tracking", TrackingPass.walks() + " walks on the pool, "
                    + TrackingPass.sentOnPool() + " entity updates gathered there"), false);
        }
        if (SkeinConfig.Live.adaptive) {
            PhaseGovernor governor = ((SkeinLevel) overworld).skein$governor();
            StringBuilder decided = new StringBuilder();
            for (TickMetrics.Phase ph : TickMetrics.Phase.values()) {
                long par = governor.parallelNanos(ph), ser = governor.serialNanos(ph);
                // Phases with no parallel or serial timing recorded are left out.
                if (par == 0 && ser == 0) continue;
                // The comma goes only before the second and later entries.
                decided.append(decided.isEmpty() ? "" : ", ").append(ph.label()).append(' ')
                        .append(governor.parallel(ph) ? "parallel" : "serial")
                        .append(String.format(" (%.2f/%.2fms)", par / 1e6, ser / 1e6));
            }
            if (!decided.isEmpty()) {
                source.sendSuccess(() -> line("  adaptive (overworld)", decided.toString()), false);
            }
        }
        for (net.minecraft.server.level.ServerLevel level : source.getServer().getAllLevels()) {
            var key = level.dimension();
            double ms = TickMetrics.averageMillis(key);
            // Quarantine is checked first, then reach-across, then the blacklist, so a dimension
            // in several of them shows only the first note.
            String note = DimensionTicker.quarantined().contains(key) ? " (quarantined after a crash)"
                    : DimensionTicker.reachesAcross().contains(key)
                        ? " (ticks after the others: reached into another dimension)"
                    : SkeinConfig.Live.dimensionBlacklist.contains(key.identifier().toString()) ? " (blacklisted)" : "";
            source.sendSuccess(() -> line("  " + key.identifier(), String.format("%.2fms%s", ms, note)), false);
        }
        // Types demoted after failing in parallel; the line is skipped when none are.
        List<String> demoted = Demotions.describe();
        if (!demoted.isEmpty()) {
            source.sendSuccess(() -> line("  on the level thread after failing in parallel",
                    String.join(", ", demoted)), false);
        }
        // Per-phase reasons are read only when SkeinCompat reports any block; a null reason means
        // that phase is not blocked.
        if (SkeinCompat.any()) {
            for (TickMetrics.Phase ph : TickMetrics.Phase.values()) {
                String why = SkeinCompat.reason(ph);
                if (why != null)
                    source.sendSuccess(() -> Component.literal("  " + ph.label() + " is blocked: " + why)
                        .withStyle(ChatFormatting.YELLOW), false);
            }
        }
        // Shown only when at least one tick failure has been counted.
        long failures = TickMetrics.failureCount();
        if (failures > 0)
            source.sendSuccess(() -> Component.literal("  " + failures
                    + " tick failure(s) since start - see the log").withStyle(ChatFormatting.RED), false);
        return 1;
    }

    /** Lists the enabled phases, marking those another mod blocks. */
    private static String phases() {
        StringBuilder s = new StringBuilder();
        // Dimensions have no TickMetrics phase, so the null passed here means they are never
        // marked blocked.
        append(s, "dimensions", SkeinConfig.Live.dimensions, null);
        append(s, "scheduledTicks", SkeinConfig.Live.scheduledTicks, TickMetrics.Phase.SCHEDULED_TICKS);
        append(s, "randomTicks", SkeinConfig.Live.randomTicks, TickMetrics.Phase.RANDOM_TICKS);
        append(s, "spawning", SkeinConfig.Live.spawning, TickMetrics.Phase.SPAWNING);
        append(s, "entities", SkeinConfig.Live.entities, TickMetrics.Phase.ENTITIES);
        append(s, "blockEntities", SkeinConfig.Live.blockEntities, TickMetrics.Phase.BLOCK_ENTITIES);
        // If every phase is off the builder stays empty and "none" is shown.
        return s.isEmpty() ? "none" : s.toString();
    }

    /**
     * Disabled phases are omitted, blocked ones get a suffix; for example, scheduledTicks on and
     * randomTicks on but blocked give "scheduledTicks, randomTicks (blocked)".
     */
    private static void append(StringBuilder s, String name, boolean on, TickMetrics.Phase phase) {
        if (!on) return;
        if (phase != null && !SkeinCompat.allows(phase)) {
            if (!s.isEmpty()) s.append(", ");
            s.append(name).append(" (blocked)");
            return;
        }
        if (!s.isEmpty()) s.append(", ");
        s.append(name);
    }

    private static int reload(CommandSourceStack source) {
        // The config is not read here; the Pre tick listener re-reads it, and the true flag also
        // sends the message to other operators.
        SkeinConfig.markStale();
        source.sendSuccess(() -> Component.literal("Skein: config will be re-read at the start of "
                + "the next tick. Worker count changes apply on the next server start; ids that "
                + "match nothing are listed in the log.").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int unquarantine(CommandSourceStack source) {
        // Counted before clearQuarantine empties both sets.
        int count = DimensionTicker.quarantined().size() + DimensionTicker.reachesAcross().size();
        DimensionTicker.clearQuarantine();
        // Demotions.clear() returns how many demoted types it removed.
        int demoted = Demotions.clear();
        source.sendSuccess(() -> Component.literal("Skein: " + count + " dimension(s) and "
                + demoted + " demoted type(s) returned to parallel ticking; config/skein-demoted.txt is cleared.")
                .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Formats one report line as an indented gray key followed by a white value.
     */
    private static Component line(String key, String value) {
        return Component.literal("  " + key + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }
}
