// Stand-in for SpeeDeeEntity's com.elbenia.speedeeentity.ofem.OFEMUtil: not the real class; only the members Skein uses, with plain bodies.
package com.elbenia.speedeeentity.ofem;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/** Entity-movement helpers. */
public class OFEMUtil {
    private static final Map<Level, TickCache> CACHES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The level's cache, emptied when the level's game time has moved on. */
    public static TickCache tickCache(Level level) {
        TickCache cache = CACHES.computeIfAbsent(level, ignored -> new TickCache());
        long now = level.getGameTime();
        if (cache.tick != now) {
            cache.tick = now;
            cache.map.clear();
        }
        return cache;
    }
}
