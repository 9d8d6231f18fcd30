// Stand-in world content for dimension threading: not the game's code. Gives the nether and the end
// the overworld's ticking block entities too, so that each level is busy enough to tick beside the
// others.
package host;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Setting: {@code skein.world.busyOthers} (default true); false leaves the nether and the end idle. */
public final class LevelWork {
    private LevelWork() {
    }

    public static void add(MinecraftServer server, int radius) {
        if (!Boolean.parseBoolean(System.getProperty("skein.world.busyOthers", "true"))) return;
        for (ServerLevel level : server.getAllLevels()) {
            if (level != server.overworld()) TickingBlockEntities.build(level, radius);
        }
    }
}
