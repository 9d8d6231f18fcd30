// Stand-in for Neruina's com.bawnorton.neruina.handler.TickHandler: not the real class; only the members Skein uses, with plain bodies.
package com.bawnorton.neruina.handler;

import com.bawnorton.neruina.extend.Errorable;
import com.bawnorton.neruina.util.TickingEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Keeps what failed to tick: errored blocks and objects, and the recent failure entries. */
public class TickHandler {
    /** How many ticks a failure entry is kept. */
    public static final int ENTRY_TICKS = 20 * 60;

    private final Map<BlockPos, BlockState> erroredBlocks = new HashMap<>();
    private final Set<Object> errored = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Each entry with the tick it was added. */
    private final Map<TickingEntry, Long> entries = new LinkedHashMap<>();
    private long ticks;

    public void init() {
        erroredBlocks.clear();
        errored.clear();
        entries.clear();
        ticks = 0;
    }

    /** Forgets entries older than {@link #ENTRY_TICKS}. */
    public void tick() {
        ticks++;
        entries.values().removeIf(added -> ticks - added > ENTRY_TICKS);
    }

    /** Forgets every entry; returns how many there were. */
    public int clearTracked() {
        int count = entries.size();
        entries.clear();
        return count;
    }

    public void trackError(Errorable errorable, TickingEntry entry) {
        errored.add(errorable);
        addTickingEntry(entry);
    }

    public void addErrored(BlockState state, BlockPos pos) {
        erroredBlocks.put(pos, state);
    }

    public void removeErrored(BlockState state, BlockPos pos) {
        erroredBlocks.remove(pos, state);
    }

    public void removeErrored(Object errored) {
        this.errored.remove(errored);
    }

    /** Adds the entry unless it is already kept. */
    public void addTickingEntry(TickingEntry entry) {
        if (!entries.containsKey(entry)) {
            addTickingEntryUnsafe(entry);
        }
    }

    public void addTickingEntryUnsafe(TickingEntry entry) {
        entries.put(entry, ticks);
    }
}
