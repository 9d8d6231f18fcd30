package com.elbenia.skein.core;

import com.elbenia.skein.Skein;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

/**
 * Detects Lithium (or its renamed copy) and which of its per-level caches that
 * conflict with this mod are still enabled, and produces the configuration
 * lines that turn them off.
 */
public final class LithiumCompat {

    private LithiumCompat() {
    }

    /** The package roots Lithium may be found under. */
    private static final String[] ROOTS = {"net.caffeinemc.mods.lithium", "dev.superchunk.net.caffeinemc.mods.lithium"};

    /** One of Lithium's caches: its option key, and the mixin it gates. */
    public record Conflict(String option, String mixin) {
    }

    /** The Lithium caches that conflict with this mod. */
    private static final List<Conflict> CONFLICTS = List.of(
            new Conflict("mixin.alloc.chunk_random", "alloc.chunk_random.LevelMixin"),
            new Conflict("mixin.util.world_border_listener", "util.world_border_listener.WorldBorderMixin"),
            new Conflict("mixin.world.block_entity_ticking.world_border", "world.block_entity_ticking.world_border.DirectBlockEntityTickInvokerMixin"),
            new Conflict("mixin.world.chunk_access", "world.chunk_access.ChunkHolderMixin"),
            new Conflict("mixin.block.hopper", "block.hopper.AbstractContainerMenuMixin"),
            new Conflict("mixin.chunk.entity_class_groups", "chunk.entity_class_groups.ClassInstanceMultiMapMixin"),
            new Conflict("mixin.entity.inactive_navigations", "entity.inactive_navigations.ServerLevelMixin"),
            new Conflict("mixin.entity.collisions.unpushable_cramming", "entity.collisions.unpushable_cramming.EntitySectionMixin"),
            new Conflict("mixin.util.block_entity_retrieval", "util.block_entity_retrieval.LevelMixin")
    );

    /** Whether Lithium is present under any of the known roots. */
    public static boolean installed() {
        return activeRoot() != null;
    }

    /** The first root whose config class can be found, or null. */
    private static String activeRoot() {
        // The first root that resolves wins, so the order of ROOTS decides between the two copies.
        for (var root : ROOTS) {
            try {
                // initialize is false, so probing does not run Lithium's static initialisers.
                Class.forName(root + ".common.config.LithiumConfig", false, LithiumCompat.class.getClassLoader());
                return root;
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * The conflicting caches Lithium's startup configuration leaves enabled;
     * all of them when the configuration cannot be read.
     */
    public static List<Conflict> stillEnabled() {
        try {
            var root = activeRoot();
            if (root == null) return List.of();
            var config = Class.forName(root + ".common.config.LithiumConfig", true,
                    LithiumCompat.class.getClassLoader());
            var rule = config.getMethod("getEffectiveOptionForMixin", String.class);
            var option = Class.forName(root + ".common.config.Option", true,
                    LithiumCompat.class.getClassLoader());
            var enabled = option.getMethod("isEnabled");
            // The configuration instance the mixin plugin loaded at startup.
            var plugin = Class.forName(root + ".mixin.LithiumMixinPlugin", false, LithiumCompat.class.getClassLoader());
            // CONFIG is static, hence get(null) below.
            var configField = plugin.getDeclaredField("CONFIG");
            if (!configField.trySetAccessible()) {
                throw new IllegalStateException("Lithium startup config is inaccessible");
            }
            var startup = configField.get(null);
            if (startup == null) throw new IllegalStateException("Lithium startup config is missing");

            var live = new ArrayList<Conflict>();
            for (var conflict : CONFLICTS) {
                var effective = rule.invoke(startup, conflict.mixin());
                // An option with no effective rule is treated as enabled.
                if (effective == null || (boolean) enabled.invoke(effective)) {
                    live.add(conflict);
                }
            }
            return live;
        } catch (Throwable t) {
            Skein.LOGGER.warn("Skein: Lithium is installed but its configuration could not be read ({}), so its per-level caches must be assumed active.", t.toString());
            // This returns the shared List.of instance, which callers cannot modify.
            return CONFLICTS;
        }
    }

    /** The file the options must be changed in. */
    public static String configurationFile() {
        return superChunkInstalled() ? "config/superchunk.properties" : "config/lithium.properties";
    }

    private static boolean superChunkInstalled() {
        return ModList.get().isLoaded("superchunk");
    }

    /**
     * One {@code option=false} line per enabled conflict; under superchunk the
     * keys are prefixed with {@code lithium.} instead of {@code mixin.}.
     */
    public static String instructions(List<Conflict> enabled) {
        var sb = new StringBuilder();
        for (var conflict : enabled) {
            var option = superChunkInstalled()
                    ? "lithium." + conflict.option().substring("mixin.".length())
                    : conflict.option();
            sb.append("\n    ").append(option).append("=false");
        }
        return sb.toString();
    }
}
