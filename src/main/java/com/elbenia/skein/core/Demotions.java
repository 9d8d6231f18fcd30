package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * Types that threw or hung while ticking in parallel, and so no longer tick there. An entity or block
 * entity type moves to the level thread; a block or fluid has its random ticks wait for the end of each
 * parallel pass. Every demotion is appended to a file as a "kind id" line so a type that failed on one
 * run stays demoted on the next; lines whose id a registry no longer knows are skipped.
 */
public final class Demotions {
    private Demotions() {}

    // A type demoted in one dimension is demoted in all of them. These sets are usually empty, so
    // asking is a size check.
    private static final Set<EntityType<?>> ENTITIES = ConcurrentHashMap.newKeySet();
    private static final Set<BlockEntityType<?>> BLOCK_ENTITIES = ConcurrentHashMap.newKeySet();
    // For blocks and fluids it is their random ticks that are demoted: they wait for the end of each
    // parallel pass instead of running beside it.
    private static final Set<Block> BLOCKS = ConcurrentHashMap.newKeySet();
    private static final Set<Fluid> FLUIDS = ConcurrentHashMap.newKeySet();

    private static final Path FILE = Path.of("config", "skein-demoted.txt");
    private static final Object FILE_LOCK = new Object();

    /** Has this type thrown or hung while ticking in parallel this session or an earlier one? */
    public static boolean entity(EntityType<?> type) {
        return !ENTITIES.isEmpty() && ENTITIES.contains(type);
    }

    public static boolean anyBlockEntities() {
        return !BLOCK_ENTITIES.isEmpty();
    }

    public static boolean blockEntity(BlockEntityType<?> type) {
        return !BLOCK_ENTITIES.isEmpty() && BLOCK_ENTITIES.contains(type);
    }

    public static boolean block(Block block) {
        return !BLOCKS.isEmpty() && BLOCKS.contains(block);
    }

    public static boolean fluid(Fluid fluid) {
        return !FLUIDS.isEmpty() && FLUIDS.contains(fluid);
    }

    /** A block's random tick threw in parallel: demote its random ticks, once, and record it. */
    public static void blockThrew(Block block, ServerLevel level, Throwable thrown) {
        // Set.add is true only for the first caller, so when several workers fail on the same
        // block at once, the block gets one file line and one warning.
        if (BLOCKS.add(block)) {
            remember("block", BuiltInRegistries.BLOCK.getKey(block));
            announceRandomTicks("block", BuiltInRegistries.BLOCK.getKey(block), level, "threw: " + thrown);
        }
    }

    public static void fluidThrew(Fluid fluid, ServerLevel level, Throwable thrown) {
        if (FLUIDS.add(fluid)) {
            remember("fluid", BuiltInRegistries.FLUID.getKey(fluid));
            announceRandomTicks("fluid", BuiltInRegistries.FLUID.getKey(fluid), level, "threw: " + thrown);
        }
    }

    /**
     * {@code item}, an {@link Entity} or a block entity ticker, threw while ticking in parallel; its type
     * is demoted.
     */
    public static void threw(Object item, ServerLevel level, Throwable thrown) {
        demote(item, level, "threw while ticking in parallel", "The failure was: " + thrown);
    }

    /** A worker at this item looked stuck. It cannot be interrupted, so the item's type is demoted. */
    public static void hung(Object item, Level level) {
        if (item instanceof Block block) {
            if (BLOCKS.add(block)) {
                remember("block", BuiltInRegistries.BLOCK.getKey(block));
                announceRandomTicks("block", BuiltInRegistries.BLOCK.getKey(block), level, "hung");
            }
            // Return here so a block never reaches demote, which only handles entities and block
            // entities.
            return;
        }
        if (item instanceof Fluid fluid) {
            if (FLUIDS.add(fluid)) {
                remember("fluid", BuiltInRegistries.FLUID.getKey(fluid));
                announceRandomTicks("fluid", BuiltInRegistries.FLUID.getKey(fluid), level, "hung");
            }
            return;
        }
        // Anything that is not a block or fluid is demoted as an entity or a block entity type.
        // Any other item is neither recorded nor logged.
        demote(item, level, "hung while ticking in parallel",
                "Nothing can stop the stuck worker; the server has to be restarted, and this type will tick on the level thread from then on.");
    }

    /**
     * Absorb a worker's throw if it can be. A Skein refusal is swallowed; any other throw during a
     * deferring parallel tick demotes the item's type unless the crash policy is RETHROW. Returns
     * whether the throw was absorbed.
     */
    public static boolean absorb(Object item, Level level, Throwable thrown) {
        // A refusal is not a failure of the item, so nothing is demoted. The brackets are reset
        // before it is swallowed.
        if (SkeinRefusal.in(thrown)) {
            TickContext.resetBrackets();
            SkeinRefusal.swallowed(item, thrown);
            return true;
        }
        // All three conditions must hold. Otherwise this returns false and the throw is left to
        // the caller, for example when the policy is RETHROW or the tick is not deferring.
        if (TickContext.deferring()
                && level instanceof ServerLevel serverLevel
                && SkeinConfig.Live.crashPolicy != SkeinConfig.CrashPolicy.RETHROW) {
            TickMetrics.recordFailure();
            // The brackets are reset before logging and demoting, as for a refusal.
            TickContext.resetBrackets();
            Skein.LOGGER.error("Skein: {} threw during a parallel tick in {}",
                    describe(item), serverLevel.dimension().identifier(), thrown);
            threw(item, serverLevel, thrown);
            return true;
        }
        return false;
    }

    private static void demote(Object item, Level level, String what, String detail) {
        if (item instanceof Entity entity) {
            EntityType<?> type = entity.getType();
            if (ENTITIES.add(type)) {
                remember("entity", BuiltInRegistries.ENTITY_TYPE.getKey(type));
                announce("entity", BuiltInRegistries.ENTITY_TYPE.getKey(type), what, level, detail);
            }
            return;
        }

        BlockEntity blockEntity = blockEntityOf(item);
        // A null block entity demotes nothing. Set.add gates the file line and warning so each
        // type is written and announced once.
        if (blockEntity != null && BLOCK_ENTITIES.add(blockEntity.getType())) {
            remember("block_entity", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()));
            announce("block entity", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()), what, level, detail);
        }
    }

    private static BlockEntity blockEntityOf(Object item) {
        // A ticker is unwrapped to its block entity, so it is the block entity's type that is
        // demoted and described.
        return item instanceof SkeinTicker ticker ? ticker.skein$blockEntity()
                : item instanceof BlockEntity blockEntity ? blockEntity : null;
    }

    /** A description of {@code item} for a log line. */
    public static String describe(Object item) {
        BlockEntity blockEntity = blockEntityOf(item);
        if (blockEntity != null) {
            return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()) + " at "
                    + blockEntity.getBlockPos().toShortString();
        }
        if (item instanceof Block block) {
            return String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        }
        if (item instanceof Fluid fluid) {
            return String.valueOf(BuiltInRegistries.FLUID.getKey(fluid));
        }
        // String.valueOf also covers a null item, giving "null" instead of throwing.
        return String.valueOf(item);
    }

    private static void announceRandomTicks(String what, Object id, Level level, String how) {
        Skein.LOGGER.warn("Skein: {} {} {} during a random tick in parallel in {}. Its random ticks now wait"
                        + " for the end of each parallel pass, where they run exactly as without Skein;"
                        + " this is kept in {} for later runs too. Run /skein unquarantine to try them in parallel again.",
                what, id, how, level.dimension().identifier(), FILE);
    }

    private static void announce(String what, Object id, String how, Level level, String detail) {
        Skein.LOGGER.warn("Skein: {} type {} {} in {}. Every {} now ticks on the level thread, where it runs"
                        + " exactly as without Skein; this is kept in {} for later runs too. Run"
                        + " /skein unquarantine to try it in parallel again. {}",
                what, id, how, level.dimension().identifier(), id, FILE, detail);
    }

    /**
     * Read this server's earlier demotions. A line for an id this run's registries do not hold is
     * skipped rather than resolved to nothing; it stays in the file, so it applies again on a run that
     * knows the id.
     */
    public static void load() {
        List<String> lines;
        // The lock is held only while reading. Parsing and filling the sets happen outside it
        // because the sets are concurrent.
        synchronized (FILE_LOCK) {
            if (!Files.exists(FILE)) {
                return;
            }
            try {
                lines = Files.readAllLines(FILE, StandardCharsets.UTF_8);
            } catch (IOException unreadable) {
                Skein.LOGGER.warn("Skein: could not read {}: {}", FILE, unreadable.toString());
                return;
            }
        }

        List<String> loaded = new ArrayList<>();
        for (String line : lines) {
            // Split on whitespace, e.g. "entity minecraft:zombie" gives two parts. Blank lines,
            // the header and other "#" lines fail the two-part or "#" test and are skipped.
            String[] parts = line.trim().split("\\s+");
            if (parts.length != 2 || parts[0].startsWith("#")) {
                continue;
            }
            Identifier id = Identifier.tryParse(parts[1]);
            // A malformed id parses to null and its line is skipped.
            if (id == null) {
                continue;
            }
            boolean known = switch (parts[0]) {
                case "entity" -> add(BuiltInRegistries.ENTITY_TYPE, id, ENTITIES);
                case "block_entity" -> add(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, BLOCK_ENTITIES);
                case "block" -> add(BuiltInRegistries.BLOCK, id, BLOCKS);
                case "fluid" -> add(BuiltInRegistries.FLUID, id, FLUIDS);
                default -> false;
            };
            // known is false for an unknown kind, an id the registry lacks, or a repeat of a line
            // already loaded. So a duplicate line is listed only once.
            if (known) {
                loaded.add(parts[1]);
            }
        }

        if (!loaded.isEmpty()) {
            Skein.LOGGER.info("Skein: {} type(s) failed in parallel on an earlier run and tick on the level"
                            + " thread ({}; /skein unquarantine to retry): {}",
                    loaded.size(), FILE, loaded);
        }
    }

    private static <T> boolean add(Registry<T> registry, Identifier id, Set<T> into) {
        // getOptional is empty for an unknown id, so the line is skipped instead of matching some
        // fallback entry.
        T value = registry.getOptional(id).orElse(null);
        return value != null && into.add(value);
    }

    private static void remember(String kind, Object id) {
        synchronized (FILE_LOCK) {
            try {
                Files.createDirectories(FILE.getParent());
                // The existence check and the write share the lock, so only the call that creates
                // the file writes the header.
                boolean fresh = !Files.exists(FILE);
                String header = fresh
                        ? "# Types Skein has moved off its worker threads after they threw or hung\n"
                                + "# there. Read at every start; /skein unquarantine empties it.\n"
                        : "";
                // APPEND keeps earlier lines. A type loaded at start is already in its set, so it
                // is not appended again.
                Files.writeString(FILE, header + kind + " " + id + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException unwritable) {
                // The type stays in its set, so it remains demoted for this session.
                Skein.LOGGER.warn("Skein: could not write {}; the demotion of {} lasts until the server stops: {}",
                        FILE, id, unwritable.toString());
            }
        }
    }

    /**
     * The sets have no order, so the list is sorted to read the same on every call.
     */
    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        for (EntityType<?> type : ENTITIES) {
            out.add(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
        }
        for (BlockEntityType<?> type : BLOCK_ENTITIES) {
            out.add(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
        }
        for (Block block : BLOCKS) {
            out.add(BuiltInRegistries.BLOCK.getKey(block) + " (random ticks)");
        }
        for (Fluid fluid : FLUIDS) {
            out.add(BuiltInRegistries.FLUID.getKey(fluid) + " (random ticks)");
        }
        out.sort(null);
        return out;
    }

    public static int clear() {
        // The count is taken before the sets are emptied, so it reports how many were cleared.
        int count = ENTITIES.size() + BLOCK_ENTITIES.size() + BLOCKS.size() + FLUIDS.size();
        ENTITIES.clear();
        BLOCK_ENTITIES.clear();
        BLOCKS.clear();
        FLUIDS.clear();
        synchronized (FILE_LOCK) {
            try {
                Files.deleteIfExists(FILE);
            } catch (IOException undeletable) {
                // If the file survives, load() re-demotes every type in it at the next start.
                Skein.LOGGER.warn("Skein: could not delete {}; its types will be demoted again at the next start: {}",
                        FILE, undeletable.toString());
            }
        }
        return count;
    }
}
