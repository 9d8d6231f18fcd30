// Stand-in for Lithium's net.caffeinemc.mods.lithium.common.world.chunk.ChunkStatusTracker: not the real class; only the members Skein uses, with plain bodies.
package net.caffeinemc.mods.lithium.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.WeakHashMap;

import net.caffeinemc.mods.lithium.mixin.util.accessors.LevelAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Which chunks of each level are accessible. Changes must come from the level's own thread; a
 * level that does not expose its thread is not checked.
 */
public class ChunkStatusTracker {
    private static final Map<ServerLevel, LongSet> ACCESSIBLE = new WeakHashMap<>();

    public static void onChunkAccessible(ServerLevel level, ChunkPos pos) {
        if (level instanceof LevelAccessor accessor && accessor.getThread() != Thread.currentThread()) {
            throw new IllegalStateException("chunk " + pos + " became accessible off its level's thread");
        }
        synchronized (ACCESSIBLE) {
            ACCESSIBLE.computeIfAbsent(level, ignored -> new LongOpenHashSet()).add(pos.pack());
        }
    }

    public static void onChunkInaccessible(ServerLevel level, ChunkPos pos) {
        if (level instanceof LevelAccessor accessor && accessor.getThread() != Thread.currentThread()) {
            throw new IllegalStateException("chunk " + pos + " became inaccessible off its level's thread");
        }
        synchronized (ACCESSIBLE) {
            LongSet chunks = ACCESSIBLE.get(level);
            if (chunks != null) {
                chunks.remove(pos.pack());
            }
        }
    }
}
