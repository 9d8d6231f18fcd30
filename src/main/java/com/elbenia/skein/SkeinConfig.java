/*
 * Defines a NeoForge config spec in the static initializer and mirrors each of its values into
 * volatile static fields of Live, which running code reads instead of the spec. markStale only
 * sets a flag. refreshIfStale then calls refresh, which copies the values, gates each feature
 * switch on Hooks.allows and on SkeinCompat.rival() being null, and derives the cell grid from the
 * margin. It then calls resolveRegistries, which turns the stored ID strings into registry objects
 * and scans every registered block by reflection for methods that react to entities. That order
 * matters because resolveRegistries reads the ID sets and Live.clusterReach that refresh has just
 * filled; resolveRegionChunks and resolveThreadCount only compute sizes and change no state.
 */
package com.elbenia.skein;

import com.elbenia.skein.core.CreateCompat;
import com.elbenia.skein.core.Grid;
import com.elbenia.skein.core.HazardWatch;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SkeinCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Skein's configuration spec, and the live copies of its values that the hot paths read.
 */
public final class SkeinConfig {

    /** What to do when work running on a worker thread throws. */
    public enum CrashPolicy {
        /** Log it, drop back to serial ticking, and keep the server alive. */
        DISABLE,
        /** Rethrow on the server thread so the usual crash report fires. */
        RETHROW
    }

    /**
     * The default cluster-tier types, each a {@code "modid:entity=<blocks>"} entry with the reach
     * radius optional.
     */
    private static final List<String> CLUSTERABLE_ENTITIES = List.of(
            "minecraft:snowball=0",
            "minecraft:egg=0",
            "minecraft:item=2",
            "minecraft:experience_orb=2");

    /** How many margins a cell edge has to hold at least. */
    private static final int MARGINS_PER_REGION = 4;

    /** Blocks per chunk, used to turn the margins a cell must hold into chunks. */
    private static final int BLOCKS_PER_CHUNK = 16;

    /**
     * The built spec, assigned by b.build() as the last step of the static initializer, after
     * every value field below has been defined on the same builder; none of those fields can be
     * read before class initialization has finished.
     */
    public static final ModConfigSpec SPEC;

    // ---- general ---------------------------------------------------------------------------
    private static final ModConfigSpec.BooleanValue ENABLED;
    /**
     * Range 0 to 64, where 0 means automatic sizing; the spec marks it worldRestart, and
     * resolveThreadCount reads it through Live.threadCount.
     */
    private static final ModConfigSpec.IntValue THREAD_COUNT;
    /**
     * When true, resolveThreadCount ignores THREAD_COUNT entirely and drops the 16-worker cap of
     * the automatic branch.
     */
    private static final ModConfigSpec.BooleanValue USE_ALL_CPU_THREADS;
    private static final ModConfigSpec.EnumValue<CrashPolicy> CRASH_POLICY;
    /**
     * Stored in the file under the key threadSafeLevelRandom, not under a name matching this
     * field.
     */
    private static final ModConfigSpec.BooleanValue THREAD_SAFE_RANDOM;
    private static final ModConfigSpec.BooleanValue ADAPTIVE;
    /**
     * Copied straight into Live.ignoreModConflicts; refresh itself never consults it, so the rival
     * check inside allows applies whatever this option says.
     */
    private static final ModConfigSpec.BooleanValue IGNORE_MOD_CONFLICTS;
    /**
     * Range 0 to 72000 ticks; 0 turns the summary off.
     */
    private static final ModConfigSpec.IntValue LOG_EVERY_TICKS;

    // ---- dimensions ------------------------------------------------------------------------
    private static final ModConfigSpec.BooleanValue DIMENSIONS_ENABLED;
    /**
     * Copied into Live.dimensionBlacklist as raw strings and never looked up in a registry, so
     * resolveRegistries cannot report a mistyped dimension ID as unknown.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> DIMENSION_BLACKLIST;

    // ---- regions ---------------------------------------------------------------------------
    /** Cell edge in chunks, as configured; {@link #resolveRegionChunks} gives the edge actually used. */
    private static final ModConfigSpec.IntValue REGION_CHUNKS;
    /**
     * How far inside its own cell something must be before it may run in parallel. This is the
     * whole safety argument, so it is the one number here that is not a performance dial: raise it
     * and you pay cells, lower it and you pay correctness.
     */
    private static final ModConfigSpec.IntValue REGION_MARGIN;

    // ---- entities --------------------------------------------------------------------------
    private static final ModConfigSpec.BooleanValue ENTITIES_ENABLED;
    /**
     * Gated in refresh on the PROJECTILE_QUERIES hook and on no rival mod being detected.
     */
    private static final ModConfigSpec.BooleanValue THREADED_PROJECTILE_QUERIES;
    private static final ModConfigSpec.BooleanValue COLLISION_INDEX;
    /**
     * Gated on the PISTON_PUSHES hook and the rival check only; unlike the explosion and tracking
     * options it does not also depend on Live.enabled.
     */
    private static final ModConfigSpec.BooleanValue PARALLEL_PISTON_PUSHES;
    /**
     * Takes effect only while Live.explosionHooks is true, which in turn needs the master switch,
     * the EXPLOSIONS hook and the rival check.
     */
    private static final ModConfigSpec.BooleanValue PARALLEL_EXPLOSION_RAYS;
    /**
     * Takes effect only while Live.trackingHooks is true, derived in refresh the same way as
     * explosionHooks.
     */
    private static final ModConfigSpec.BooleanValue THREADED_ENTITY_TRACKING;
    /**
     * Range 0 to 100000 ticking entities; copied to Live.minEntities without any gate.
     */
    private static final ModConfigSpec.IntValue ENTITY_MIN_COUNT;
    /**
     * Copied to Live.pinPlayers as it stands; no hook or rival check applies.
     */
    private static final ModConfigSpec.BooleanValue ENTITY_PIN_PLAYERS;
    /**
     * Range 0 to 8 chunks; 0 disables the loaded-area check described in the spec comment.
     */
    private static final ModConfigSpec.IntValue ENTITY_LOADED_MARGIN;
    /**
     * Resolved to EntityType objects by resolveRegistries; the default list holds only the ender
     * dragon.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_BLACKLIST;

    // ---- entity clusters -------------------------------------------------------------------
    private static final ModConfigSpec.BooleanValue ENTITY_CLUSTER_ENABLED;
    /**
     * Range 1 to 64 blocks. Besides bounding the tier, it is the reach given to cluster entries
     * without "=<blocks>" and the value a zero reach is raised to for a redirectable projectile.
     */
    private static final ModConfigSpec.DoubleValue ENTITY_CLUSTER_REACH;
    private static final ModConfigSpec.IntValue ENTITY_CLUSTER_MIN;
    /**
     * Range 0 to 1000000 entities; 0 disables the finer grid.
     */
    private static final ModConfigSpec.IntValue ENTITY_FINE_GRID_MIN;
    /**
     * Range 1 to 128 blocks, default 8.
     */
    private static final ModConfigSpec.DoubleValue ENTITY_CLUSTER_ISOLATION;
    private static final ModConfigSpec.BooleanValue ENTITY_CLUSTER_EXACT_PROJECTILES;
    /**
     * Raw entries, parsed in resolveRegistries: "minecraft:item=2" gives the item type a reach of
     * 2, while a bare ID takes Live.clusterReach.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_CLUSTER_TYPES;
    /**
     * Blocks whose {@code entityInside} writes nothing, and so stay parallel under a clustered
     * entity instead of being parked at the barrier.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_CLUSTER_INERT;

    // ---- survival phases -------------------------------------------------------------------
    private static final ModConfigSpec.BooleanValue RANDOM_TICKS_ENABLED;
    /**
     * Range 0 to 100000 chunks.
     */
    private static final ModConfigSpec.IntValue RANDOM_TICK_MIN_CHUNKS;
    /**
     * Gated on the CHUNK_SCAN hook and the rival check.
     */
    private static final ModConfigSpec.BooleanValue PARALLEL_CHUNK_SCAN;
    private static final ModConfigSpec.BooleanValue SPAWNING_ENABLED;
    /**
     * Range 0 to 100000 chunks; copied to Live.minSpawnChunks.
     */
    private static final ModConfigSpec.IntValue SPAWNING_MIN_CHUNKS;
    private static final ModConfigSpec.BooleanValue SCHEDULED_TICKS_ENABLED;
    /**
     * Range 0 to 1000000 ticks collected for one game tick.
     */
    private static final ModConfigSpec.IntValue SCHEDULED_TICK_MIN_COUNT;
    /**
     * Each entry may name a block, a fluid or both; resolveRegistries adds every match to a single
     * set.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> SCHEDULED_TICK_BLACKLIST;

    /**
     * Gated on the BLOCK_ENTITIES hook and the rival check.
     */
    private static final ModConfigSpec.BooleanValue BLOCK_ENTITIES_ENABLED;
    private static final ModConfigSpec.IntValue BLOCK_ENTITY_MIN_COUNT;
    /**
     * 0 keeps the grid for every block entity; a positive value caps the size of a group kept in
     * vanilla's order.
     */
    private static final ModConfigSpec.IntValue BLOCK_ENTITY_ORDER_LIMIT;
    /**
     * Resolved in resolveRegistries together with the long-reach IDs from CreateCompat, which are
     * added without ever appearing in this config list.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCK_ENTITY_BLACKLIST;

    /**
     * Defaults to false, and Live.parallelSaving also starts false, so it stays false until
     * refresh finds the option, the PARALLEL_SAVING hook and the rival check all allowing it.
     */
    private static final ModConfigSpec.BooleanValue SAVING_ENABLED;
    /**
     * Range 0 to 1000000 loaded chunks.
     */
    private static final ModConfigSpec.IntValue SAVING_MIN_CHUNKS;

    /** The default block-entity blacklist: vanilla types whose tick reaches past any sane margin. */
    private static final List<String> LONG_REACH_BLOCK_ENTITIES = List.of(
            "minecraft:beacon",
            "minecraft:conduit",
            "minecraft:bell",
            "minecraft:end_gateway");

    /** The default scheduled-tick blacklist: blocks whose scheduled tick can touch anything. */
    private static final List<String> UNBOUNDED_SCHEDULED_TICKS = List.of(
            "minecraft:command_block",
            "minecraft:chain_command_block",
            "minecraft:repeating_command_block");

    // ---- live copies -----------------------------------------------------------------------

    /** The live, hot-reloadable copies. Read these from hot paths, never the specs. */
    public static final class Live {

        /**
         * These initial values hold until the first refresh() overwrites them. They match the spec
         * defaults but skip the hook and rival gates that refresh applies, so code that runs
         * earlier sees every feature switch at its default.
         */
        public static volatile boolean enabled = true;
        public static volatile boolean dimensions = true;
        public static volatile boolean entities = true;
        public static volatile boolean threadedProjectileQueries = true;
        public static volatile boolean collisionIndex = true;
        public static volatile boolean parallelPistonPushes = true;
        public static volatile boolean parallelExplosionRays = true;
        public static volatile boolean threadedEntityTracking = true;
        public static volatile boolean randomTicks = true;
        public static volatile boolean parallelChunkScan = true;
        /**
         * No config entry backs this; refresh sets it from Hooks.allows(LOOKUP_TICKETS) alone,
         * without the rival check that allows() adds to the other switches.
         */
        public static volatile boolean lookupTicketsOnce = true;
        public static volatile boolean spawning = true;
        public static volatile int minSpawnChunks = 32;
        public static volatile boolean blockEntities = true;
        public static volatile boolean parallelSaving = false;
        public static volatile int minSaveChunks = 256;
        public static volatile boolean scheduledTicks = true;
        public static volatile int minScheduledTicks = 64;

        /**
         * Not configurable: refresh derives both from Live.enabled and their hook gates, and the
         * explosion-ray and entity-tracking options are ANDed with them.
         */
        public static volatile boolean explosionHooks = true;
        public static volatile boolean trackingHooks = true;

        /**
         * The defaults pass through refresh unchanged: resolveRegionChunks(8, 32) returns 8, so
         * the grid edge is 8 * 16 = 128 blocks with a 32-block margin, matching the grid below.
         */
        public static volatile int regionChunks = 8;
        public static volatile int borderMargin = 32;
        /**
         * refresh assigns a new Grid here instead of changing this one, and rebuilds fineGrid from
         * it straight after, so the two are replaced together.
         */
        public static volatile Grid grid = new Grid(128, 32);
        /**
         * Always derived from grid, both here and in refresh, never configured directly.
         */
        public static volatile Grid fineGrid = Grid.fine(grid);
        /**
         * Copied from fineGridMinEntities; 0 disables the finer grid.
         */
        public static volatile int fineGridMinEntities = 512;
        public static volatile int minEntities = 100;
        public static volatile int minRandomTickChunks = 16;
        public static volatile int minBlockEntities = 64;
        /**
         * 0 means the grid is used for every block entity; refresh copies the vanillaOrderLimit
         * value here.
         */
        public static volatile int blockEntityOrderLimit = 0;
        /** Whether to time each phase both ways and run the cheaper, instead of parallel always. */
        public static volatile boolean adaptive = true;

        public static volatile boolean pinPlayers = true;
        /** Entities this many chunks from a chunk that is not fully loaded tick on the level's thread. */
        public static volatile int loadedMarginChunks = 3;
        /**
         * Copied without any hook gate; the cluster fields that follow are plain copies of the
         * spec values too.
         */
        public static volatile boolean clusterEntities = true;
        /**
         * resolveRegistries also reads this as the default and raised reach, so it must already
         * hold the new value before cluster types are resolved.
         */
        public static volatile double clusterReach = 6.0;
        public static volatile int minClusterEntities = 256;
        public static volatile double clusterIsolation = 8.0;
        public static volatile boolean exactProjectileIsolation = true;
        /** Clusterable types and their reach radius in blocks, resolved from the IDs above. */
        public static final Map<EntityType<?>, Double> clusterTypes = new ConcurrentHashMap<>();
        /** The raw config entries: an ID, optionally followed by {@code "=<blocks>"}. */
        public static final Set<String> clusterTypeIds = ConcurrentHashMap.newKeySet();

        /** Blocks whose class overrides {@code entityInside} or {@code onProjectileHit}. */
        public static final Set<Block> hazardBlocks = ConcurrentHashMap.newKeySet();

        /** Blocks whose class overrides {@code stepOn} or {@code fallOn}. */
        public static final Set<Block> landingHazards = ConcurrentHashMap.newKeySet();

        /** Blocks whose class overrides {@code updateEntityAfterFallOn}. */
        public static final Set<Block> afterFallHazards = ConcurrentHashMap.newKeySet();

        /** Clustered entities standing in a listed block do not need parking for it. */
        public static final Set<String> inertBlockIds = ConcurrentHashMap.newKeySet();

        /** The cluster reach of a type, or 0 when the type is not clustered. */
        public static double clusterRadius(EntityType<?> type) {
            // ConcurrentHashMap.get returns null for an unlisted type, and a null key makes it
            // throw NullPointerException. A listed type resolved to reach 0 also yields 0.0, so
            // only clusterTypes itself tells listed from unlisted.
            Double radius = clusterTypes.get(type);
            return radius == null ? 0.0 : radius;
        }

        /**
         * 0 selects automatic sizing in resolveThreadCount; any positive value is used as the
         * worker count directly.
         */
        public static volatile int threadCount = 0;
        public static volatile boolean useAllCpuThreads = false;
        public static volatile CrashPolicy crashPolicy = CrashPolicy.DISABLE;
        public static volatile boolean threadSafeRandom = true;
        /** Whether to run the in-level phases even when a known conflicting mod is installed. */
        public static volatile boolean ignoreModConflicts = false;
        /** Log cadence for the efficiency counters. 0 disables. */
        public static volatile int logEveryTicks = 0;

        /**
         * Raw dimension IDs, stored exactly as configured.
         */
        public static final Set<String> dimensionBlacklist = ConcurrentHashMap.newKeySet();

        /**
         * Rebuilt by resolveRegistries from entityBlacklistIds; between a refresh and the next
         * resolve it still holds the previous types.
         */
        public static final Set<EntityType<?>> entityBlacklist = ConcurrentHashMap.newKeySet();

        /**
         * Filled by refresh; the source that entityBlacklist is rebuilt from on each resolve.
         */
        public static final Set<String> entityBlacklistIds = ConcurrentHashMap.newKeySet();

        /**
         * Holds the configured types plus any CreateCompat.LONG_REACH types that are registered.
         */
        public static final Set<BlockEntityType<?>> blockEntityBlacklist = ConcurrentHashMap.newKeySet();
        public static final Set<String> blockEntityBlacklistIds = ConcurrentHashMap.newKeySet();

        /** Block and fluid behaviours whose scheduled tick is not margin-bounded. Their presence in
         * a set sends that set through vanilla's serial loop. */
        public static final Set<Object> scheduledTickBlacklist = ConcurrentHashMap.newKeySet();

        /** The raw ids in the config, remembered so a reload can re-resolve them. */
        public static final Set<String> scheduledTickBlacklistIds = ConcurrentHashMap.newKeySet();

        /**
         * Holds only static state and is never instantiated.
         */
        private Live() {
        }
    }

    /** Set by {@link #markStale()}; {@link #refreshIfStale()} re-reads the config while it is set. */
    private static volatile boolean stale;

    /**
     * Only sets the flag; nothing is re-read until a caller runs refreshIfStale.
     */
    public static void markStale() {
        stale = true;
    }

    /** Re-reads the config and resolves the registries if the config was marked stale. */
    public static void refreshIfStale() {
        // Returns with Live untouched when nothing has marked the config since the last refresh.
        if (!stale) return;
        // Clears the flag and replaces the scalar values and ID sets.
        refresh();
        // Must run after refresh, because it resolves the ID sets and reads the Live.clusterReach
        // that refresh has just replaced.
        List<String> unknown = resolveRegistries();
        if (!unknown.isEmpty()) {
            // Unresolved entries are logged and left out of the resolved sets; the reload goes on
            // with the rest.
            Skein.LOGGER.warn("Skein: blacklist names {} which nothing is registered under; ignoring", unknown);
        }
    }

    /** A feature runs only if its hooks are allowed and no rival mod was detected. */
    private static boolean allows(Hooks.Feature feature) {
        // The CORE switch in refresh writes out this same test by hand.
        return Hooks.allows(feature) && SkeinCompat.rival() == null;
    }

    public static void refresh() {
        // Cleared before any value is read, so a markStale that lands while this method runs
        // leaves the flag set and the next refreshIfStale reads again.
        stale = false;
        // Only explosionHooks and trackingHooks below are ANDed with this result; every other
        // feature switch is computed from its own option and gate alone.
        Live.enabled = ENABLED.get() && Hooks.allows(Hooks.Feature.CORE) && SkeinCompat.rival() == null;
        Live.dimensions = DIMENSIONS_ENABLED.get() && allows(Hooks.Feature.DIMENSIONS);
        Live.entities = ENTITIES_ENABLED.get() && allows(Hooks.Feature.ENTITIES);
        Live.threadedProjectileQueries = THREADED_PROJECTILE_QUERIES.get()
            && allows(Hooks.Feature.PROJECTILE_QUERIES);
        Live.collisionIndex = COLLISION_INDEX.get() && allows(Hooks.Feature.COLLISION_QUERIES);
        Live.parallelPistonPushes = PARALLEL_PISTON_PUSHES.get() && allows(Hooks.Feature.PISTON_PUSHES);
        // The explosion and tracking hooks follow the master switch; their parallel options
        // additionally need the hooks themselves.
        Live.explosionHooks = Live.enabled && allows(Hooks.Feature.EXPLOSIONS);
        // Example: with enabled true but the EXPLOSIONS hook disallowed, explosionHooks is false,
        // and so is parallelExplosionRays whatever its option says.
        Live.parallelExplosionRays = PARALLEL_EXPLOSION_RAYS.get() && Live.explosionHooks;
        Live.trackingHooks = Live.enabled && allows(Hooks.Feature.ENTITY_TRACKING);
        Live.threadedEntityTracking = THREADED_ENTITY_TRACKING.get() && Live.trackingHooks;
        Live.randomTicks = RANDOM_TICKS_ENABLED.get() && allows(Hooks.Feature.RANDOM_TICKS);
        Live.blockEntities = BLOCK_ENTITIES_ENABLED.get() && allows(Hooks.Feature.BLOCK_ENTITIES);
        Live.scheduledTicks = SCHEDULED_TICKS_ENABLED.get() && allows(Hooks.Feature.SCHEDULED_TICKS);
        // Copied without a gate, as are the thresholds below.
        Live.minScheduledTicks = SCHEDULED_TICK_MIN_COUNT.get();

        // The margin is an absolute number of blocks: nothing may reach this far into a
        // neighbour's cell. A cell has to contain it — so the cell is sized off the margin (and
        // raised to the requested size if that is already large enough; a cell can always be
        // bigger, never smaller).
        Live.borderMargin = REGION_MARGIN.get();
        // Example: margin 64 with chunkSize 8 needs 64 * 4 / 16 = 16 chunks, which is even and
        // passes the loop check, so regionChunks becomes 16 and the grid edge 256 blocks.
        Live.regionChunks = resolveRegionChunks(REGION_CHUNKS.get(), Live.borderMargin);
        // Must follow the regionChunks assignment, since the edge in blocks comes from it.
        Live.grid = new Grid(Live.regionChunks * BLOCKS_PER_CHUNK, Live.borderMargin);
        // Rebuilt from the new grid so the fine grid never keeps the edge or margin of the
        // previous configuration.
        Live.fineGrid = Grid.fine(Live.grid);
        Live.fineGridMinEntities = ENTITY_FINE_GRID_MIN.get();
        Live.adaptive = ADAPTIVE.get();
        Live.minEntities = ENTITY_MIN_COUNT.get();
        Live.clusterEntities = ENTITY_CLUSTER_ENABLED.get();
        Live.clusterReach = ENTITY_CLUSTER_REACH.get();
        Live.minClusterEntities = ENTITY_CLUSTER_MIN.get();
        // Needs the option, the PARALLEL_SAVING hook and the rival check together.
        Live.parallelSaving = SAVING_ENABLED.get() && allows(Hooks.Feature.PARALLEL_SAVING);
        Live.minSaveChunks = SAVING_MIN_CHUNKS.get();
        Live.clusterIsolation = ENTITY_CLUSTER_ISOLATION.get();
        Live.exactProjectileIsolation = ENTITY_CLUSTER_EXACT_PROJECTILES.get();
        Live.minRandomTickChunks = RANDOM_TICK_MIN_CHUNKS.get();
        // Gated like the other feature switches, on the CHUNK_SCAN hook and the rival check.
        Live.parallelChunkScan = PARALLEL_CHUNK_SCAN.get() && allows(Hooks.Feature.CHUNK_SCAN);
        // Hook gate only; this has neither an option nor the rival check.
        Live.lookupTicketsOnce = Hooks.allows(Hooks.Feature.LOOKUP_TICKETS);
        Live.spawning = SPAWNING_ENABLED.get() && allows(Hooks.Feature.SPAWNING);
        Live.minSpawnChunks = SPAWNING_MIN_CHUNKS.get();
        Live.minBlockEntities = BLOCK_ENTITY_MIN_COUNT.get();
        Live.blockEntityOrderLimit = BLOCK_ENTITY_ORDER_LIMIT.get();
        Live.pinPlayers = ENTITY_PIN_PLAYERS.get();
        Live.loadedMarginChunks = ENTITY_LOADED_MARGIN.get();
        Live.threadCount = THREAD_COUNT.get();
        Live.useAllCpuThreads = USE_ALL_CPU_THREADS.get();
        Live.crashPolicy = CRASH_POLICY.get();
        Live.threadSafeRandom = THREAD_SAFE_RANDOM.get();
        Live.ignoreModConflicts = IGNORE_MOD_CONFLICTS.get();
        Live.logEveryTicks = LOG_EVERY_TICKS.get();

        // Cleared and refilled on every refresh, so entries deleted from the config drop out
        // instead of accumulating.
        Live.dimensionBlacklist.clear();
        DIMENSION_BLACKLIST.get().forEach(s -> Live.dimensionBlacklist.add(s));

        // Only the raw IDs are kept here; resolveRegistries is what removes the matching blocks
        // from the hazard sets.
        Live.inertBlockIds.clear();
        ENTITY_CLUSTER_INERT.get().forEach(s -> Live.inertBlockIds.add(s));

        // Entries keep their "=<blocks>" suffix; the reach is parsed in resolveRegistries.
        Live.clusterTypeIds.clear();
        ENTITY_CLUSTER_TYPES.get().forEach(s -> Live.clusterTypeIds.add(s));

        // Blacklist entries are registry names; they become types once the registries exist.
        Live.entityBlacklistIds.clear();
        // The resolved sets, such as entityBlacklist, are not touched here and keep their previous
        // contents until resolveRegistries runs.
        ENTITY_BLACKLIST.get().forEach(s -> Live.entityBlacklistIds.add(s));

        // Refilled here; blockEntityBlacklist is rebuilt from it on the next resolve.
        Live.blockEntityBlacklistIds.clear();
        BLOCK_ENTITY_BLACKLIST.get().forEach(s -> Live.blockEntityBlacklistIds.add(s));

        // Refilled here; scheduledTickBlacklist is rebuilt from it on the next resolve.
        Live.scheduledTickBlacklistIds.clear();
        SCHEDULED_TICK_BLACKLIST.get().forEach(s -> Live.scheduledTickBlacklistIds.add(s));
    }

    /**
     * Whether this type is in {@code #minecraft:redirectable_projectile}, so its own kind can hit it.
     * If the tags are not bound yet this answers yes, the safe side.
     */
    private static boolean redirectable(EntityType<?> type) {
        // The tag query runs on the type's built-in registry holder and can fail if tags are not
        // bound yet.
        try {
            return type.builtInRegistryHolder().is(EntityTypeTags.REDIRECTABLE_PROJECTILE);
        } catch (Throwable tagsNotBound) {
            // Any Throwable, an unbound tag or anything else, yields true, which makes
            // resolveRegistries raise a zero reach to Live.clusterReach.
            return true;
        }
    }

    /** Whether a block's class, or a superclass below {@link BlockBehaviour}, declares the method. */
    private static boolean overrides(Class<?> type, String name, Class<?>... params) {
        // Uses BlockBehaviour as the base, so a method declared only there reads as not
        // overridden.
        return overrides(type, BlockBehaviour.class, name, params);
    }

    /**
     * Walks from type up through its superclasses and answers from the nearest class that declares
     * the exact signature: false when that class is base, true otherwise. Each failure path, from
     * an unlinkable class to a method found nowhere, answers true.
     */
    private static boolean overrides(Class<?> type, Class<?> base, String name, Class<?>... params) {
        // Stops at Object or at a null superclass; reaching either without a match falls through
        // to the unresolved case after the loop.
        for (Class<?> c = type; c != null && c != Object.class; ) {
            // Checked before reflection, so a class that has already failed to link is not probed
            // again, which would repeat its class-loading errors.
            if (UNLINKABLE.contains(c)) {
                // This class is known to be unreadable on this server. Calling it custom is the
                // safe side of that: refusing to enter onto the pool is never wrong, entering
                // without having looked always can be.
                return true;
            }
            try {
                // getDeclaredMethod looks only at c itself and needs the parameter types to match
                // exactly, which is why the loop climbs; a same-named method with other parameters
                // counts as not declared here.
                c.getDeclaredMethod(name, params);
                // Declared on the base class itself means not overridden.
                return c != base;
            } catch (NoSuchMethodException notDeclaredHere) {
                // Example: a block class that inherits entityInside unchanged climbs to
                // BlockBehaviour, finds the method declared there, and overrides returns false.
                c = c.getSuperclass();
            } catch (LinkageError | RuntimeException unlinkable) {
                // Reported once per class.
                if (UNLINKABLE.add(c)) {
                    // add returns true only on first insertion, so the message appears once per
                    // class even though every block of that class is checked again.
                    Skein.LOGGER.info(
                        "Skein: {} declares a method naming a class this server cannot load ({})."
                            + " Any class-loading errors just above come from Skein looking, and are harmless;"
                            + " its blocks are treated as ones that react to entities.",
                        c.getName(), unlinkable.toString());
                }
                // From here on the UNLINKABLE check at the top of the loop answers true for this
                // class for every method asked about, not only this one.
                return true;
            }
        }
        // Off the end of the chain without finding the method at all: the lookup is broken, and
        // that has to read as "hazard" everywhere.
        if (UNRESOLVED_OVERRIDES.add(name)) {
            // Keyed by method name alone, so one warning covers all block classes, while every
            // later miss for that name still returns true.
            Skein.LOGGER.warn(
                "Skein: could not find {} on {} or any superclass; treating every block as one"
                    + " that reacts to it",
                name, type.getName());
        }
        return true;
    }

    /** Classes whose chain declares a method naming something this server cannot load. */
    private static final Set<Class<?>> UNLINKABLE = ConcurrentHashMap.newKeySet();

    /** Methods that have not been found, reported once each. */
    private static final Set<String> UNRESOLVED_OVERRIDES = ConcurrentHashMap.newKeySet();

    /**
     * Turns the configured ids into registry objects, and returns the entries that resolved to
     * nothing.
     */
    public static List<String> resolveRegistries() {
        // Cleared before resolving so a removed or renamed ID leaves no old type behind.
        Live.blockEntityBlacklist.clear();
        // Collects failures from every list in this method, in order: block-entity IDs, entity
        // IDs, inert blocks, cluster entries, then scheduled-tick IDs.
        List<String> unknown = new ArrayList<>();
        for (String id : Live.blockEntityBlacklistIds) {
            var location = Identifier.tryParse(id);
            // A malformed ID and a null from the registry both end up in unknown.
            BlockEntityType<?> type = location == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(location);
            if (type == null) {
                unknown.add(id);
            } else {
                Live.blockEntityBlacklist.add(type);
            }
        }

        // Long-reach block entities from Create; an id that is not registered here is skipped.
        for (String id : CreateCompat.LONG_REACH) {
            // These IDs are added only when registered and never reported as unknown, since they
            // are not config entries.
            var location = Identifier.tryParse(id);
            if (location != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(location)) {
                Live.blockEntityBlacklist.add(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(location));
            }
        }

        Live.entityBlacklist.clear();
        for (String id : Live.entityBlacklistIds) {
            var location = Identifier.tryParse(id);
            EntityType<?> type = location == null ? null : BuiltInRegistries.ENTITY_TYPE.getValue(location);
            // containsKey is checked as well as null, so a name with no registration is reported
            // even if getValue hands back a non-null value for it.
            if (location == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(location) || type == null) {
                unknown.add(id);
            } else {
                Live.entityBlacklist.add(type);
            }
        }

        // Blocks that react to an entity inside them or to a projectile hitting them.
        Live.hazardBlocks.clear();
        Live.landingHazards.clear();
        Live.afterFallHazards.clear();
        // Visits every registered block and makes up to five reflective lookups for each; nothing
        // per class is cached apart from UNLINKABLE.
        for (Block block : BuiltInRegistries.BLOCK) {
            // The parameter types given here select the exact overload that getDeclaredMethod
            // looks for.
            if (overrides(block.getClass(), "entityInside",
                BlockState.class, Level.class, BlockPos.class,
                Entity.class, InsideBlockEffectApplier.class, boolean.class)
                || overrides(block.getClass(), "onProjectileHit",
                    Level.class, BlockState.class, BlockHitResult.class,
                    Projectile.class)) {
                // Either override is enough to mark the block.
                Live.hazardBlocks.add(block);
            }

            // Blocks that react to an entity stepping or falling on them.
            if (overrides(block.getClass(), Block.class, "stepOn",
                Level.class, BlockPos.class, BlockState.class, Entity.class)
                || overrides(block.getClass(), Block.class, "fallOn",
                Level.class, BlockState.class, BlockPos.class,
                Entity.class, double.class)) {
                // These two lookups pass Block as the base, so a method declared on Block itself
                // reads as not overridden.
                Live.landingHazards.add(block);
            }
            // Same Block base, with the single signature (BlockGetter, Entity).
            if (overrides(block.getClass(), Block.class, "updateEntityAfterFallOn", BlockGetter.class, Entity.class)) {
                Live.afterFallHazards.add(block);
            }
        }

        // The inert list is trusted, so the wrong answer here is not noticed anywhere else. An id
        // that never resolves is almost always a typo, and a typo here deletes a safety decision.
        for (String id : Live.inertBlockIds) {
            // Runs after the scan, so an inert ID overrides what reflection found for that block,
            // in all three sets.
            var location = Identifier.tryParse(id);
            if (location == null || !BuiltInRegistries.BLOCK.containsKey(location)) {
                // An unresolved inert ID removes nothing, so that block stays a hazard, and the ID
                // is reported through unknown.
                unknown.add(id);
            } else {
                Block inert = BuiltInRegistries.BLOCK.getValue(location);
                // Removal from a set that does not contain the block changes nothing, so an inert
                // block that was never a hazard is harmless here.
                Live.hazardBlocks.remove(inert);
                Live.landingHazards.remove(inert);
                Live.afterFallHazards.remove(inert);
            }
        }

        // Called once all three hazard sets, inert removals included, are final for this resolve.
        HazardWatch.reset();

        // A malformed reach drops the entry and reports it, rather than defaulting it.
        Live.clusterTypes.clear();
        // Example: "minecraft:item=2" splits at '=' into "minecraft:item" and 2.0; "minecraft:egg"
        // has no '=' and takes Live.clusterReach, 6.0 by default.
        for (String entry : Live.clusterTypeIds) {
            int equals = entry.indexOf('=');
            String id = equals < 0 ? entry : entry.substring(0, equals);
            double radius = Live.clusterReach;
            if (equals >= 0) {
                try {
                    // The text after '=' is trimmed before parsing; "minecraft:item=" or
                    // "minecraft:item=two" throws NumberFormatException, and the entry is reported
                    // and skipped.
                    radius = Double.parseDouble(entry.substring(equals + 1).trim());
                } catch (NumberFormatException malformed) {
                    unknown.add(entry);
                    continue;
                }
            }
            // The ID part is trimmed as well, so "minecraft:item = 2" resolves the same as
            // "minecraft:item=2".
            var location = Identifier.tryParse(id.trim());
            if (location == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(location)) {
                unknown.add(entry);
            } else {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(location);
                // Negative reaches clamp to 0, so "=-3" becomes 0.0 before the redirectable check.
                double resolved = Math.max(0.0, radius);

                // A zero reach is only safe for a type that its own kind cannot hit.
                if (resolved <= 0.0 && redirectable(type)) {
                    Skein.LOGGER.warn(
                        "Skein: {} is in #minecraft:redirectable_projectile, so it can be hit by"
                            + " its own kind; raising its cluster reach from 0 to {}",
                        id, Live.clusterReach);
                    resolved = Live.clusterReach;
                }
                Live.clusterTypes.put(type, resolved);
            }
        }

        // The set holds Block and Fluid objects side by side, hence its Object element type.
        Live.scheduledTickBlacklist.clear();
        for (String id : Live.scheduledTickBlacklistIds) {
            var location = Identifier.tryParse(id);
            boolean matched = false;
            // One ID can match in both registries: vanilla's "minecraft:water" names both a block
            // and a fluid, and both are added.
            if (location != null && BuiltInRegistries.BLOCK.containsKey(location)) {
                Block block = BuiltInRegistries.BLOCK.getValue(location);
                Live.scheduledTickBlacklist.add(block);
                matched = true;
            }
            if (location != null && BuiltInRegistries.FLUID.containsKey(location)) {
                Fluid fluid = BuiltInRegistries.FLUID.getValue(location);
                Live.scheduledTickBlacklist.add(fluid);
                matched = true;
            }
            // Reported only when neither registry has the ID, or when it does not parse.
            if (!matched) {
                unknown.add(id);
            }
        }
        // Empty when every entry resolved; refreshIfStale logs the list otherwise.
        return unknown;
    }

    /**
     * The cell edge in chunks: the requested size, raised so a cell holds
     * {@link #MARGINS_PER_REGION} margins, rounded up to an even number, and then grown two chunks
     * at a time until the margin fits.
     */
    public static int resolveRegionChunks(int requested, int margin) {
        // Ceiling of margin * 4 / 16, computed with a negated floorDiv: for margin 33 that is
        // -floorDiv(-132, 16) = -(-9) = 9 chunks.
        int needed = -Math.floorDiv(-margin * MARGINS_PER_REGION, BLOCKS_PER_CHUNK);
        int chunks = Math.max(requested, needed);
        // chunks & 1 is 1 only for odd values, so 9 becomes 10 and 8 stays 8; the loop that
        // follows adds 2 at a time until its check passes, so the result stays even.
        chunks += chunks & 1;
        while (16 * (Math.floorDiv(chunks * 8 - margin - 16, 16) + 1) < margin) chunks += 2;
        // Example: requested 8 and margin 33 give 9, then 10. At 10 the check is 16 * (floorDiv(80
        // - 33 - 16, 16) + 1) = 32, below 33, so the loop moves to 12, where it gives 16 * (2 + 1)
        // = 48 and stops, returning 12.
        return chunks;
    }

    /**
     * The number of workers to build: one fewer than the processors when useAllCpuThreads is on,
     * else the configured count, else one fewer than the processors capped at 16; at least one.
     */
    public static int resolveThreadCount() {
        // Example with 8 logical processors: 7 workers here, and 7 from the automatic branch too;
        // with 32 processors this branch gives 31 where the automatic one stops at 16.
        if (Live.useAllCpuThreads) {
            return Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        }
        int requested = Live.threadCount;
        // A positive count is returned as configured, up to the spec's limit of 64, without
        // comparing it to the processor count.
        if (requested > 0) {
            return requested;
        }
        // With one processor availableProcessors() - 1 is 0, and the outer max lifts it to 1.
        return Math.max(1, Math.min(16, Runtime.getRuntime().availableProcessors() - 1));
    }

    /**
     * Static members only; no instances.
     */
    private SkeinConfig() {
    }

    static {
        // Each push opens a section and the matching pop closes it; keys defined in between belong
        // to that section.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Keys up to the next pop live under "general".
        b.comment("Skein - parallel dimension, entity, random-tick and block-entity ticking.")
            .push("general");
        ENABLED = b
            .comment("Master switch. When false Skein loads but every mixin falls straight through to vanilla.")
            .define("enabled", true);
        // worldRestart marks the value as needing a world restart; refresh still copies it into
        // Live.threadCount, which resolveThreadCount reads.
        THREAD_COUNT = b
            .comment("Worker threads. 0 auto-sizes to (available processors - 1), clamped to [1, 16].",
                "The server thread coordinates and helps, so this is workers *in addition* to it.",
                "Ignored when useAllCpuThreads is true. Restart the server/world to apply.")
            .worldRestart()
            .defineInRange("threadCount", 0, 0, 64);
        USE_ALL_CPU_THREADS = b
            .comment("Allow Skein to use all logical CPU processors available to Java when there is enough parallel work.",
                "Overrides threadCount and removes the automatic 16-worker cap.",
                "Creates (available processors - 1) workers, minimum 1; the server thread also runs work.",
                "Adaptive scheduling still chooses when parallel work is useful; this does not force 100% CPU usage.",
                "Restart the server/world to apply.")
            .worldRestart()
            .define("useAllCpuThreads", false);
        // defineEnum accepts only the CrashPolicy constants and defaults to DISABLE.
        CRASH_POLICY = b
            .comment("What to do when a parallel-ticked dimension throws.",
                "DISABLE: log it, drop that dimension back to serial ticking, keep the server alive.",
                "RETHROW: hand the throwable back to the server thread for a normal crash report.")
            .defineEnum("crashPolicy", CrashPolicy.DISABLE);
        THREAD_SAFE_RANDOM = b
            .comment("Give each worker its own draw from Level.random while a parallel pass is open.",
                "Vanilla's source has an atomic seed but a shared gaussian cache, which two",
                "threads will hand each other the same number out of. Outside a pass every",
                "draw still comes from the level's own source either way.")
            .define("threadSafeLevelRandom", true);
        ADAPTIVE = b
            .comment("Time each phase both ways and take whichever is actually cheaper.",
                "Splitting work costs a barrier, a per-cell context and a replay of whatever",
                "the pass deferred. On a busy level that disappears into the win; on a quiet",
                "one it is the entire cost, and a count-based threshold cannot tell the",
                "difference -- two thousand hoppers clear any sane count and still do not add",
                "up to enough work to pay for a barrier.",
                "With this on, every phase is timed end to end and runs whichever way has been",
                "cheaper, re-checking the other path every few hundred ticks; and dimensions",
                "tick side by side only while the ones other than the busiest have enough to do",
                "to be worth waking a thread for. Turn it off to force the parallel path always,",
                "which is what earlier versions did.")
            .define("adaptive", true);
        IGNORE_MOD_CONFLICTS = b
            .comment("Run the in-level phases even when a mod is installed whose optimisations assume one",
                "thread per level. Lithium has shared mutable caches that can corrupt state, hang,",
                "or crash under concurrent access. Skein checks the known conflicting options.",
                "Leave this false; disable the reported options and restart instead of bypassing the checks.")
            .define("ignoreModConflicts", false);
        LOG_EVERY_TICKS = b
            .comment("Log a one-line parallel-efficiency summary every N ticks. 0 disables it.")
            .defineInRange("logSummaryEveryTicks", 0, 0, 72000);
        b.pop();

        b.comment("Each ServerLevel ticks on its own worker, with a barrier before the server",
            "thread moves on to connections and players. Dimensions share very little",
            "mutable state, so this half needs nothing but the barrier.")
            .push("dimensions");
        // The key "enabled" recurs in several sections; each is a separate value because its path
        // includes the section name.
        DIMENSIONS_ENABLED = b.define("enabled", true);
        // Empty by default; the supplier gives "" for a new element, and the validator accepts
        // only strings.
        DIMENSION_BLACKLIST = b
            .comment("Dimension IDs that must keep ticking on the server thread, e.g. \"minecraft:the_end\".",
                "Blacklisted dimensions still tick every tick; they just do it serially.")
            .defineListAllowEmpty("blacklist", List.of(), () -> "", o -> o instanceof String);
        b.pop();

        b.comment("The geometry every in-level phase below is split by. Four half-offset grids",
            "are laid over the world and each piece of work runs in the pass whose grid it",
            "sits safely inside, so two things running at the same time are always at least",
            "two margins apart and neither can reach what the other is writing.")
            .push("regions");
        // The lower bound is 2, but refresh may raise the edge actually used above the configured
        // value to fit the margin.
        REGION_CHUNKS = b
            .comment("Cell edge length in chunks. Smaller means more cells and more parallelism;",
                "it is raised automatically if it is too small for the margin to work, and",
                "rounded up to an even number so cells stay chunk-aligned in both grids.")
            .defineInRange("chunkSize", 8, 2, 64);
        // 8 to 256 blocks; at 256, resolveRegionChunks needs 256 * 4 / 16 = 64 chunks, the top of
        // chunkSize's range.
        REGION_MARGIN = b
            .comment("How far inside its own cell, in blocks, something has to be before it may",
                "run in parallel. This is the safety margin the whole design rests on, so it",
                "wants to be at least as far as a tick reaches -- mob targeting and pathfinding,",
                "a sapling turning into a tree, a hopper's neighbours. Raising it costs cell",
                "size, not coverage.")
            .defineInRange("marginBlocks", 32, 8, 256);
        b.pop();

        // Opens "entities"; the "cluster" section pushed further down sits inside it until the two
        // pops at its end.
        b.comment("Entities inside one dimension tick across cells. Structural writes -- spawns,",
            "removals, section moves, scheduled ticks -- are parked and applied by the",
            "coordinator at each barrier rather than locked.")
            .push("entities");
        ENTITIES_ENABLED = b.define("enabled", true);
        THREADED_PROJECTILE_QUERIES = b
            .comment("Use ordered target lists for vanilla snowball/egg queries during threaded ticks.",
                "Other targets keep live vanilla collision checks. Modded subclasses use the normal query.",
                "Disable if another mod makes ordinary vanilla snowballs or eggs hittable by projectiles.")
            .define("threadedProjectileQueries", true);
        COLLISION_INDEX = b
            .comment("Answer entity-collision queries from a per-section list of the entities that can be",
                "collided with at all (boats, shulkers, happy ghasts, and modded entities that say so).",
                "Without it, a piston pushing a stack of thousands of primed TNT asks every TNT about every",
                "other one: the cost grows with the square of the stack. Same answers as vanilla; it steps",
                "aside by itself if another mod changes Entity's collision rules.")
            .define("collisionIndex", true);
        PARALLEL_PISTON_PUSHES = b
            .comment("Spread a piston push of a large stack of primed TNT or falling blocks (a cannon's payload)",
                "over the pool. Each entity's move is its own, so they end exactly where vanilla puts them;",
                "section moves and block reactions are replayed in vanilla's order at the end of the push.")
            .define("parallelPistonPushes", true);
        PARALLEL_EXPLOSION_RAYS = b
            .comment("Cast each explosion's 1,352 block rays across the pool instead of one after another.",
                "Explosions that affect each other still run in order -- a column of stacked TNT is one",
                "chain on one thread -- but the rays inside one explosion only read the world, so they",
                "can use the idle workers. The random draws are taken in vanilla's order first and the",
                "hits go into the affected set in ray order, so the same blocks break in the same order.",
                "Only vanilla damage calculators, from TNT, creepers or no source, are cast this way; the",
                "rays call the calculator from several threads at once. Turn off if a mod's block",
                "explosion resistance cannot be asked from more than one thread.")
            .define("parallelExplosionRays", true);
        THREADED_ENTITY_TRACKING = b
            .comment("Work out each tracked entity's movement and data packets across the pool, once the",
                "entity phase is over. The packets are collected rather than sent, and sent afterwards",
                "on the level's thread in vanilla's order, to the same players. Players, item frames,",
                "entities that changed chunk section and vehicles whose passengers changed are still",
                "handled where vanilla handles them. Turn off if a mod adds to ServerEntity.sendChanges",
                "something that cannot run off the level's thread.")
            .define("threadedEntityTracking", true);
        ENTITY_MIN_COUNT = b
            .comment("Do not bother going parallel below this many ticking entities in a level.")
            .defineInRange("minEntities", 100, 0, 100000);
        ENTITY_FINE_GRID_MIN = b
            .comment("A level with at least this many entities to place, crowded into fewer cells than two",
                "for each thread, splits them over a finer grid: three offsets a third of a cell apart",
                "and nine passes instead of four, so each cell holds a quarter of the area. On a crowded",
                "level a pass otherwise waits on its busiest cells while the rest of the pool is idle;",
                "a level whose entities are spread out already has cells to spare and keeps the four",
                "passes. The margin, and with it the guarantee that nothing in one cell reaches another",
                "of its pass, is the same. 0 disables it.")
            .defineInRange("fineGridMinEntities", 512, 0, 1000000);
        ENTITY_PIN_PLAYERS = b
            .comment("Tick players on the level-owning thread instead of in a cell.",
                "A player tick reaches well past the player -- advancements, stats, the open",
                "container, the game-mode state machine -- and none of that is bounded by the",
                "margin. There are never enough players for this to cost anything.")
            .define("pinPlayers", true);
        ENTITY_LOADED_MARGIN = b
            .comment("Entities within this many chunks of a chunk that is not fully loaded tick on",
                "the level-owning thread. A mob at the edge of the loaded area reads blocks",
                "beyond it -- pathfinding looks follow range + 8 blocks out -- and in vanilla",
                "that read loads the chunk on the spot. A parallel tick must never do that:",
                "the chunk system's trackers are single-threaded and a load from a worker",
                "corrupts them. So a worker's read of an unloaded chunk fails and the entity",
                "loses that tick, and this margin keeps the entities that would ask on the",
                "thread where the load is legal. 0 disables the check.")
            .defineInRange("loadedMarginChunks", 3, 0, 8);
        // Unregistered IDs in this list are reported by resolveRegistries rather than rejected
        // here.
        ENTITY_BLACKLIST = b
            .comment("Entity type IDs that always tick serially, e.g. \"minecraft:ender_dragon\".")
            .defineListAllowEmpty("blacklist", List.of("minecraft:ender_dragon"), () -> "", o -> o instanceof String);

        // Nested push: the keys up to the next pop live under entities.cluster.
        b.comment("A cell is a conservative conflict test: it assumes any two entities in it may",
            "reach each other, so a few thousand entities in one cell tick one after the",
            "other however many threads are free. The cluster tier replaces that test with",
            "the real one for entities that provably reach only a block or two, and orders",
            "them by precedence instead of by position -- so a pile that shares a single",
            "cell, or a single bubble column, still spreads across the pool.")
            .push("cluster");
        ENTITY_CLUSTER_ENABLED = b.define("enabled", true);
        // This value is also the fallback reach resolveRegistries gives entries without
        // "=<blocks>".
        ENTITY_CLUSTER_REACH = b
            .comment("How far a clustered entity's tick may reach, in blocks, including how far it",
                "moves in that tick. Two clustered entities further apart than this never",
                "interact, so they may run at the same time whatever their order in the list.",
                "This is the margin of the cluster tier and the whole safety argument rests on",
                "it: raise it if a modded type in the list reaches further, and it costs speed",
                "rather than correctness. Lower it and it costs correctness.")
            .defineInRange("reachBlocks", 6.0, 1.0, 64.0);
        ENTITY_CLUSTER_ISOLATION = b
            .comment("How far a clustered entity must be from any NON-clustered entity to stay in",
                "this tier, in blocks. A clustered entity may not reach another clustered one,",
                "but it can certainly reach a mob -- a snowball hits it -- and two snowballs",
                "that cannot touch each other can still hit the SAME mob at the same instant,",
                "which races that mob's own state. Anything with a mob, a player or any other",
                "gridded entity this close is handed back to the grid, where the margin keeps",
                "the pair on one thread. In a farm with nothing else in it this excludes",
                "nobody and costs one spatial query per entity.",
                "It must exceed how far any clustered type can WRITE to a non-clustered one:",
                "about 4 for a projectile (its hit box inflated by 1, plus a tick of movement)",
                "and 8 for an experience orb, which reaches that far to a player. The default",
                "is the larger of those. Raising it costs speed near mobs, not correctness;",
                "lowering it below what a type reaches costs correctness.",
                "Vanilla snowballs and eggs use exactProjectileIsolation instead while it is on.")
            .defineInRange("isolationBlocks", 8.0, 1.0, 128.0);
        ENTITY_CLUSTER_EXACT_PROJECTILES = b
            .comment("Test vanilla snowballs and eggs against what they can actually hit this tick,",
                "rather than against isolationBlocks. The only thing such a projectile writes",
                "outside this tier is the entity it hits, and vanilla hits only an entity whose",
                "hitbox, grown by 0.3, crosses the projectile's path for this tick. So a",
                "snowball stays clustered unless some gridded entity's hitbox touches that path",
                "plus a quarter-block allowance. Without this, a player standing beside a",
                "bubble column is within isolationBlocks of every snowball in it, and the",
                "whole column falls back to one grid cell and one thread.",
                "Exact vanilla classes only; modded subclasses keep isolationBlocks. Turn this",
                "off if another mod lets vanilla snowballs or eggs affect entities they do not",
                "hit, such as splash damage.")
            .define("exactProjectileIsolation", true);
        ENTITY_CLUSTER_MIN = b
            .comment("Do not bother building the conflict graph below this many clustered entities.")
            .defineInRange("minEntities", 256, 0, 100000);
        // The default list holds only the bubble column.
        ENTITY_CLUSTER_INERT = b
            .comment("Blocks whose entityInside provably writes NOTHING, and so does not need to be",
                "parked at the barrier when a clustered entity stands in one.",
                "Skein finds hazardous blocks by asking which class overrides entityInside, which",
                "catches every block that reacts to an entity at all -- including ones that only",
                "push it. A bubble column is the important case: it reads one block state, pushes",
                "the entity and spawns particles, and parking that serialises the hottest",
                "operation in a projectile farm onto the server thread.",
                "Only put a block here if you have read its entityInside and it cannot reach a",
                "block write on ANY path -- note that a pressure plate looks inert for as long as",
                "it stays pressed, so watching one is not evidence. Getting this wrong is a data",
                "race, not a slowdown. Skein logs candidates it has never seen write.")
            .defineListAllowEmpty("inertBlocks", List.of("minecraft:bubble_column"), () -> "",
                o -> o instanceof String);
        // Defaults come from CLUSTERABLE_ENTITIES; the snowball and egg entries at 0 can still be
        // raised by the redirectable check in resolveRegistries.
        ENTITY_CLUSTER_TYPES = b
            .comment("Entity type IDs eligible for the cluster tier, each optionally followed by",
                "\"=<blocks>\": how far that type reaches toward ANOTHER CLUSTERED entity.",
                "Not how far it moves, and not how far it can see -- how far it can write.",
                "A thrown projectile is 0 because it can only hit what is pickable and nothing",
                "in this tier is; that zero is what lets a dense farm spread across the pool.",
                "Items and experience orbs are 2 because they merge with their own kind.",
                "Omitting \"=<blocks>\" uses reachBlocks, which is the safe answer, not the",
                "fast one. A type belongs here at all only if its whole tick writes no blocks",
                "and reaches nothing outside this list.")
            .defineListAllowEmpty("types", CLUSTERABLE_ENTITIES, () -> "", o -> o instanceof String);
        // Closes "cluster"; the next pop closes "entities".
        b.pop();

        b.pop();

        b.comment("Random block and fluid ticks -- crop growth, grass spread, fire, ice and snow,",
            "leaf decay -- run across cells. A random tick reaches a few blocks at most,",
            "which makes this the safest of the in-level phases; the widest reach in vanilla",
            "is a sapling becoming a large tree. Mob spawning has its own section below.")
            .push("randomTicks");
        RANDOM_TICKS_ENABLED = b.define("enabled", true);
        RANDOM_TICK_MIN_CHUNKS = b
            .comment("Do not bother going parallel below this many randomly-ticking chunks in a level.")
            .defineInRange("minChunks", 16, 0, 100000);
        PARALLEL_CHUNK_SCAN = b
            .comment("Look up every simulated chunk's holder across the pool before the chunk tick visits",
                "them. Each lookup is a few reads that nearly always miss the CPU cache, so on a quiet",
                "server the walk costs about as much as the random ticks it leads to. The chunks are",
                "still visited on the level-owning thread, in vanilla's order.")
            .define("parallelChunkScan", true);
        b.pop();

        b.comment("Natural mob spawning. Every tick the spawner tries a few random positions in each",
            "chunk near a player and checks each one against the blocks, the light, the biome's",
            "mob list and the structures there. Nearly all of that only reads the world, and it",
            "runs across the pool. Whether a mob is then spawned -- the mob caps, the spawn cost,",
            "the mob's own checks -- is still decided on the level-owning thread, chunk by chunk",
            "in vanilla's order, so the caps hold exactly as they do in vanilla.")
            .push("spawning");
        SPAWNING_ENABLED = b.define("enabled", true);
        SPAWNING_MIN_CHUNKS = b
            .comment("Do not bother going parallel below this many chunks to spawn in, in a level.")
            .defineInRange("minChunks", 32, 0, 100000);
        b.pop();

        b.comment("Scheduled block and fluid ticks -- redstone, fluid flow, falling blocks,",
            "crops on a timer -- run across connected components rather than across the",
            "grid the other phases use. A scheduled tick carries a sub-tick number that",
            "orders it against every other tick this game tick, and redstone depends on",
            "that order, so nothing that could interact may be reordered: work is grouped",
            "by proximity instead, and only groups further apart than anything can reach",
            "run at the same time.",
            "Parallelism therefore depends on how spread out the world's redstone and",
            "fluids are. One spreading lake is one component and runs exactly as vanilla",
            "runs it; forty separate farms are forty components.",
            "What groups share -- block events, new entities, new ticks' sub-tick numbers --",
            "is put back in vanilla's order, so the result matches vanilla tick for tick:",
            "every block, entity and pending tick, in order (docs/redstone-parity-2026-10-11.md).",
            "Like the other phases it is timed both ways and runs vanilla's loop when that is",
            "cheaper. A stalled phase logs every worker's stack trace after ten seconds.")
            .push("scheduledTicks");
        SCHEDULED_TICKS_ENABLED = b.define("enabled", true);
        SCHEDULED_TICK_MIN_COUNT = b
            .comment("Do not bother going parallel below this many ticks collected for one tick.")
            .defineInRange("minTicks", 64, 0, 1000000);
        // Defaults to the three command block IDs in UNBOUNDED_SCHEDULED_TICKS.
        SCHEDULED_TICK_BLACKLIST = b
            .comment("Block or fluid IDs whose scheduled tick is not bounded by the margin.",
                "One of these anywhere in a tick's collected set sends that whole set back",
                "through vanilla's serial loop, which is the only honest thing to do with a",
                "tick that can touch anything. A repeating command block reschedules itself",
                "every tick, so one of those keeps this phase off for its dimension.")
            .defineListAllowEmpty("blacklist", UNBOUNDED_SCHEDULED_TICKS, () -> "",
                o -> o instanceof String);
        b.pop();

        b.comment("Block entities tick across cells. Usually the largest single cost on a server",
            "that has been played on, and a good fit for the split: a hopper, furnace or",
            "spawner is at a fixed position and reaches a block or two.",
            "This is also the phase most exposed to other mods -- a machine that reaches",
            "across the world is a genre, not an oddity -- so it is the first switch to try",
            "if a tech modpack misbehaves.")
            .push("blockEntities");
        BLOCK_ENTITIES_ENABLED = b.define("enabled", true);
        BLOCK_ENTITY_MIN_COUNT = b
            .comment("Do not bother going parallel below this many ticking block entities in a level.")
            .defineInRange("minTickers", 64, 0, 100000);
        // Range 0 to 1000000, default 0.
        BLOCK_ENTITY_ORDER_LIMIT = b
            .comment("Above 0, block entities close enough to affect each other tick in vanilla's order, in",
                "groups that run side by side: a hopper and the hoppers it feeds, a piston and what it",
                "moves. A group bigger than this is split by the grid instead. 0, the default, uses the",
                "grid everywhere, which can tick two neighbours in the other order but keeps dense",
                "builds parallel: a TNT cannon's moving pistons are all within reach of each other, so in",
                "vanilla's order they tick as one group, on one thread. 512 orders all but the densest.")
            .defineInRange("vanillaOrderLimit", 0, 0, 1000000);
        // Defaults to LONG_REACH_BLOCK_ENTITIES; the CreateCompat IDs are added at resolve time,
        // not here.
        BLOCK_ENTITY_BLACKLIST = b
            .comment("Block entity type IDs that always tick serially. The defaults are the vanilla",
                "types whose tick reaches further than any sane margin: beacons and conduits",
                "apply effects to players tens of blocks away, bells make raiders glow at 48,",
                "and end gateways teleport across dimensions.")
            .defineListAllowEmpty("blacklist", LONG_REACH_BLOCK_ENTITIES, () -> "", o -> o instanceof String);
        b.pop();

        b.comment("The periodic autosave. Every autosave interval the server walks every loaded",
            "chunk and serialises the dirty ones -- NBT for 24 sections, every block entity,",
            "and the light data -- with no time budget at all, on the server thread. It is",
            "the largest single stall a vanilla server has: on a big world it is hundreds of",
            "milliseconds to seconds, which is ten to sixty dropped ticks.",
            "Chunks are independent and nothing is ticking while this runs, so it splits",
            "cleanly. What it costs is that ChunkDataEvent.Save fires on a worker, so any",
            "mod listening to it must tolerate that -- which is why this is off until you",
            "have soaked it with your own mod list.")
            .push("saving");
        // Off by default, matching the initial false of Live.parallelSaving.
        SAVING_ENABLED = b.define("enabled", false);
        SAVING_MIN_CHUNKS = b
            .comment("Do not bother going parallel below this many loaded chunks in a level.")
            .defineInRange("minChunks", 256, 0, 1000000);
        b.pop();

        // The only assignment of SPEC, made after the last section has been popped.
        SPEC = b.build();
    }
}
