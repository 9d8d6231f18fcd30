// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.event.EventHooks;

/** The server: its levels, ticked one after another each tick, its task queue and saving. */
public class MinecraftServer {
    /** Ticks between automatic saves. */
    private static final int AUTOSAVE_INTERVAL = 6000;

    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private ServerLevel[] worldArray = new ServerLevel[0];
    private final Map<ResourceKey<Level>, long[]> perWorldTickTimes = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerClockManager clockManager = new ServerClockManager(this);
    private int tickCount;

    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource) {
        this.storageSource = storageSource;
    }

    public void addLevel(ServerLevel level) {
        this.levels.put(level.dimension(), level);
        this.worldArray = this.levels.values().toArray(new ServerLevel[0]);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return this.levels.get(dimension);
    }

    public ServerLevel overworld() {
        return this.levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return this.levels.values();
    }

    private ServerLevel[] getWorldArray() {
        return this.worldArray;
    }

    public int getTickCount() {
        return this.tickCount;
    }

    public ServerClockManager clockManager() {
        return this.clockManager;
    }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    public void tickServer(BooleanSupplier haveTime) {
        this.tickCount++;
        this.tickChildren(haveTime);
        if (this.tickCount % AUTOSAVE_INTERVAL == 0) {
            this.saveEverything(true, false, false);
        }
    }

    /** Ticks the clock and then every level in turn, recording each level's tick time. */
    protected void tickChildren(BooleanSupplier haveTime) {
        this.clockManager.tick();
        for (ServerLevel level : this.getWorldArray()) {
            long started = Util.getNanos();
            EventHooks.fireLevelTickPre(level, haveTime);
            level.tick(haveTime);
            EventHooks.fireLevelTickPost(level, haveTime);
            this.perWorldTickTimes.computeIfAbsent(level.dimension(), key -> new long[100])[this.tickCount % 100] =
                    Util.getNanos() - started;
        }
    }

    /** Runs one queued task, or else one round of chunk-ticket updates; false when idle. */
    protected boolean pollTaskInternal() {
        Runnable task = this.tasks.poll();
        if (task != null) {
            task.run();
            return true;
        }
        for (ServerLevel level : this.getAllLevels()) {
            if (level.getChunkSource().runDistanceManagerUpdates()) {
                return true;
            }
        }
        return false;
    }

    /** Runs queued tasks until none is left. */
    public void runAllTasks() {
        while (this.pollTaskInternal()) {
        }
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        return this.saveAllChunks(suppressLog, flush, force);
    }

    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
        for (ServerLevel level : this.getAllLevels()) {
            level.save(flush);
        }
        return true;
    }
}
