// Stand-in world content for dimension threading: not the game's code. Gives the nether and the end
// the overworld's ticking block entities too, so that each level is busy enough to tick beside the
// others; or leaves them idle.
package host;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Setting: {@code skein.world.busyOthers} (default true); false loads no chunks around the spawn of
 * the nether and the end, as with no player there (idle when {@code skein.world.clockFarms} is 0).
 */
public final class LevelWork {
    private LevelWork() {
    }

    public static void add(MinecraftServer server, int radius) {
        boolean busy = Boolean.parseBoolean(System.getProperty("skein.world.busyOthers", "true"));
        for (ServerLevel level : server.getAllLevels()) {
            if (level == server.overworld()) continue;
            if (busy) TickingBlockEntities.build(level, radius);
            else level.getChunkSource().removeTicketWithRadius(TicketType.START, new ChunkPos(0, 0), radius);
        }
        server.runAllTasks();
    }
}
