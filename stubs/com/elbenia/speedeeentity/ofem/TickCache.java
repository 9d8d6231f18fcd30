// Stand-in for SpeeDeeEntity's com.elbenia.speedeeentity.ofem.TickCache: not the real class; only the members Skein uses, with plain bodies.
package com.elbenia.speedeeentity.ofem;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

/** Answers computed during one game tick, by key: 1 for yes, 0 for no, -1 when not known. */
public class TickCache {
    /** The game tick the answers belong to. */
    public long tick = Long.MIN_VALUE;
    /** Counts block epochs; answers that depend on blocks hold only within one. */
    public long blockEpoch;
    public final Long2ByteOpenHashMap map = new Long2ByteOpenHashMap();

    public TickCache() {
        map.defaultReturnValue((byte) -1);
    }
}
