// Stand-in for Ritchie's Projectile Library's rbasamoyai.ritchiesprojectilelib.chunkloading.ChunkManager: not the real class; only the members Skein uses, with plain bodies.
package rbasamoyai.ritchiesprojectilelib.chunkloading;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Keeps the chunks a fast projectile is about to cross loaded for a few ticks. */
public class ChunkManager {
    /** How many ticks a queued chunk stays loaded. */
    public static final int FORCE_TICKS = 20;

    private final LongLinkedOpenHashSet queued = new LongLinkedOpenHashSet();
    /** Packed chunk position to ticks left. */
    private final Long2IntOpenHashMap forced = new Long2IntOpenHashMap();

    public void queueForceLoad(ChunkPos pos) {
        queued.add(pos.pack());
    }

    /** Ages the held chunks, then loads the queued ones and holds them for {@link #FORCE_TICKS}. */
    public void tick(ServerLevel level) {
        forced.replaceAll((chunk, left) -> left - 1);
        forced.values().removeIf(left -> left <= 0);
        while (!queued.isEmpty()) {
            long chunk = queued.removeFirstLong();
            level.getChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
            forced.put(chunk, FORCE_TICKS);
        }
    }
}
