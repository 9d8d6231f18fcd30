/*
 * Wires the mod into the server lifecycle and owns the state shared with the rest of the mod, a
 * volatile worker pool and server reference. The constructor registers the config and the
 * listeners. Server start binds the server thread, loads hooks, applies config, resets quarantine
 * and metrics, checks other mods and logs the hook state, and only then builds the pool. Each
 * tick, Pre re-reads stale config before metrics begin and Post writes a periodic summary.
 * Stopping clears both fields before shutting the pool down, so pool() and server() return null
 * from then on.
 */
package com.elbenia.skein;

import com.mojang.logging.LogUtils;
import com.elbenia.skein.core.Demotions;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SkeinCompat;
import com.elbenia.skein.core.SkeinPool;
import com.elbenia.skein.core.TickContext;
import com.elbenia.skein.core.TickMetrics;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Mod entry point: registers the config, the server and tick listeners and the commands, and owns
 * the worker pool of the running server.
 */
@Mod(Skein.MOD_ID)
public final class Skein {

    public static final String MOD_ID = "skein";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null before the server starts and after it stops; onServerTick checks this to skip logging.
     */
    private static volatile SkeinPool pool;
    /**
     * Non-null between starting and stopping; onConfigLoaded uses it to choose an immediate
     * refresh or a deferred one.
     */
    private static volatile MinecraftServer server;

    public Skein(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, SkeinConfig.SPEC);
        // While the server runs, config changes only mark the config stale; it is re-read at the
        // start of the next tick rather than in the middle of one.
        modBus.addListener(ModConfigEvent.Loading.class, e -> onConfigLoaded());
        modBus.addListener(ModConfigEvent.Reloading.class, e -> onConfig());
        // Whatever Hooks reports as a change also marks the config stale, so it is picked up by
        // the same next-tick refresh.
        Hooks.onChange(SkeinConfig::markStale);

        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, Skein::onServerStarting);
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, Skein::onServerStopping);
        // Releases the thread binding made in onServerStarting.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> TickContext.unbindServerThread());
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, SkeinCommands::register);
        // Pre runs before Post in each tick, so a refresh of stale config always happens before
        // that tick's metrics start.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class, Skein::onServerTickPre);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, Skein::onServerTick);
    }

    private static void onConfig() {
        SkeinConfig.markStale();
    }

    /**
     * Before the server is up the loaded config is applied at once; while it runs, the refresh
     * waits for the start of the next tick.
     */
    private static void onConfigLoaded() {
        if (server == null) {
            SkeinConfig.refresh();
        } else {
            SkeinConfig.markStale();
        }
    }

    private static void onServerStarting(ServerStartingEvent event) {
        server = event.getServer();
        // The thread firing ServerStartingEvent is taken to be the server thread.
        TickContext.bindServerThread(Thread.currentThread());
        // Hooks must be loaded before Hooks.missing() and Hooks.summary() are read further down.
        Hooks.loadTargets(Skein.class.getClassLoader());
        SkeinConfig.refresh();
        // Crashed dimensions get another chance on every server start.
        DimensionTicker.clearQuarantine();
        TickMetrics.reset();
        SkeinCompat.scan();
        // Blacklist names with nothing registered are only logged; they do not stop the start.
        List<String> unknown = SkeinConfig.resolveRegistries();
        if (!unknown.isEmpty()) {
            LOGGER.warn("Skein: blacklist names {} which nothing is registered under; ignoring", unknown);
        }
        // Types that failed in parallel on an earlier run are ticked on the level thread.
        Demotions.load();
        // Only a missing hook that was not yielded and carries at least one feature makes the
        // summary a warning; other missing hooks still log at info.
        boolean lost = Hooks.missing().stream().anyMatch(m -> !m.yielded() && !m.features().isEmpty());
        if (SkeinCompat.rival() != null) LOGGER.warn("Skein: {}", SkeinCompat.rival());
        if (!lost) {
            LOGGER.info("Skein: {}", Hooks.summary());
        } else {
            LOGGER.warn("Skein: {}. The server runs on; the log above names each missing hook and the other mods that changed the same class.",
                    Hooks.summary());
        }

        // The thread count is read once per start, after the refresh, so later config reloads
        // leave the pool size unchanged.
        int threads = SkeinConfig.resolveThreadCount();
        pool = new SkeinPool(threads);
        LOGGER.info("Skein: {} worker threads; dimensions {}, scheduled ticks {}, random ticks {}, "
                        + "spawning {}, entities {}, block entities {}; {}-chunk cells, {}-block margin",
                threads, SkeinConfig.Live.dimensions ? "on" : "off",
                state(SkeinConfig.Live.scheduledTicks, TickMetrics.Phase.SCHEDULED_TICKS),
                state(SkeinConfig.Live.randomTicks, TickMetrics.Phase.RANDOM_TICKS),
                state(SkeinConfig.Live.spawning, TickMetrics.Phase.SPAWNING),
                state(SkeinConfig.Live.entities, TickMetrics.Phase.ENTITIES),
                state(SkeinConfig.Live.blockEntities, TickMetrics.Phase.BLOCK_ENTITIES),
                SkeinConfig.Live.regionChunks, SkeinConfig.Live.borderMargin);
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // Both fields are cleared before shutdown so code reading pool() or server() sees null
        // instead of a pool being shut down; p can be null if the start never reached the pool.
        SkeinPool p = pool;
        pool = null;
        server = null;
        if (p != null) p.shutdown();
    }

    private static void onServerTickPre(ServerTickEvent.Pre event) {
        // Runs at the start of the tick so config never changes halfway through one.
        SkeinConfig.refreshIfStale();
        TickMetrics.beginTick();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        int every = SkeinConfig.Live.logEveryTicks;
        // A period of zero or less turns the summary off, and a null pool means no server is
        // running.
        if (every <= 0 || pool == null) return;
        // For example, with every = 100 a line is logged at tick counts 0, 100, 200 and so on.
        if (event.getServer().getTickCount() % every != 0) return;
        StringBuilder line = new StringBuilder(DimensionTicker.inTurn()
                ? "Skein: no dimension overlap (the other dimensions are nearly idle)"
                : String.format("Skein: %.2fx dimension overlap (%.2fms of level work in %.2fms wall)",
                        TickMetrics.speedup(), TickMetrics.workNanos() / 1e6, TickMetrics.wallNanos() / 1e6));
        // Phases whose stats report they did not run are left out of the line.
        for (TickMetrics.Phase p : TickMetrics.Phase.values()) {
            TickMetrics.Stats s = TickMetrics.of(p);
            if (!s.ran()) continue;
            line.append(String.format("; %s %.2fx (%.2fms in %.2fms, %d cells over %d passes, %d parallel / %d serial, %d deferred)",
                    p.label(), s.overlap(), s.workMillis(), s.wallMillis(), s.cells(), s.passes(),
                    s.parallel(), s.serial(), s.deferred()));
        }
        // The chunk section appears only once at least one hit or miss has been counted.
        if (TickMetrics.chunkHits() > 0 || TickMetrics.chunkMisses() > 0) {
            line.append(String.format("; chunks %d hit / %d miss, %.2fms waiting on the chunk lock",
                TickMetrics.chunkHits(), TickMetrics.chunkMisses(), TickMetrics.chunkLockMillis()));
        }
        LOGGER.info(line.toString());
    }

    /**
     * A phase enabled in config but refused by SkeinCompat reads as blocked rather than on.
     */
    private static String state(boolean configured, TickMetrics.Phase phase) {
        if (!configured) return "off";
        return SkeinCompat.allows(phase) ? "on" : "off (blocked by another mod)";
    }

    public static SkeinPool pool() { return pool; }

    public static MinecraftServer server() { return server; }
}
