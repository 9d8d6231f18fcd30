// Stand-in for Alternate Current's alternate.current.wire.WireHandler: not the real class; only the members Skein uses, with plain bodies.
package alternate.current.wire;

import java.util.Properties;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelStorageSource;

/** A level's redstone wire updater. */
public class WireHandler {
    /** The handler's settings, as key/value pairs; empty means every default. */
    public static class Config {
        public final Properties values = new Properties();
    }

    private final ServerLevel level;
    private final LevelStorageSource.LevelStorageAccess storage;
    private Config config;

    public WireHandler(ServerLevel level, LevelStorageSource.LevelStorageAccess storage) {
        this.level = level;
        this.storage = storage;
        this.config = new Config();
    }

    public Config getConfig() {
        return config;
    }
}
