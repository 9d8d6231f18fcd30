// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SectionStorage: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

/**
 * Per-section data of a level, keyed by packed section position. A section is loaded (possibly
 * empty) on first read and created on first write; changed sections are dirty until written.
 */
public class SectionStorage<R> implements AutoCloseable {
    private final Long2ObjectMap<Optional<R>> storage = new Long2ObjectOpenHashMap<>();
    private final LongLinkedOpenHashSet dirty = new LongLinkedOpenHashSet();
    protected final LevelHeightAccessor levelHeightAccessor;
    private final Supplier<R> factory;
    private long written;

    public SectionStorage(LevelHeightAccessor levelHeightAccessor, Supplier<R> factory) {
        this.levelHeightAccessor = levelHeightAccessor;
        this.factory = factory;
    }

    /** The section if loaded; empty when it is absent or not loaded. */
    protected Optional<R> get(long sectionKey) {
        Optional<R> section = this.storage.get(sectionKey);
        return section != null ? section : Optional.empty();
    }

    /** The section, loading its (empty) column entry when it was not loaded. */
    protected Optional<R> getOrLoad(long sectionKey) {
        Optional<R> section = this.storage.get(sectionKey);
        if (section == null) {
            section = Optional.empty();
            this.storage.put(sectionKey, section);
        }
        return section;
    }

    protected R getOrCreate(long sectionKey) {
        Optional<R> section = this.getOrLoad(sectionKey);
        if (section.isPresent()) {
            return section.get();
        }
        R created = this.factory.get();
        this.storage.put(sectionKey, Optional.of(created));
        this.setDirty(sectionKey);
        return created;
    }

    protected void setDirty(long sectionKey) {
        this.dirty.add(sectionKey);
    }

    /** Writes dirty sections (here: counts them) while there is time. */
    public void tick(BooleanSupplier haveTime) {
        while (!this.dirty.isEmpty() && haveTime.getAsBoolean()) {
            this.dirty.removeFirstLong();
            this.written++;
        }
    }

    public boolean hasWork() {
        return !this.dirty.isEmpty();
    }

    /** Writes the dirty sections of one chunk column. */
    public void flush(ChunkPos pos) {
        int minSection = this.levelHeightAccessor.getMinY() >> 4;
        int maxSection = minSection + (this.levelHeightAccessor.getHeight() >> 4);
        for (int y = minSection; y < maxSection; y++) {
            if (this.dirty.remove(SectionPos.asLong(pos.x(), y, pos.z()))) {
                this.written++;
            }
        }
    }

    /** Forgets one chunk column's sections. */
    public void remove(ChunkPos pos) {
        int minSection = this.levelHeightAccessor.getMinY() >> 4;
        int maxSection = minSection + (this.levelHeightAccessor.getHeight() >> 4);
        for (int y = minSection; y < maxSection; y++) {
            long key = SectionPos.asLong(pos.x(), y, pos.z());
            this.storage.remove(key);
            this.dirty.remove(key);
        }
    }

    /** How many section writes happened so far. */
    public long written() {
        return this.written;
    }

    @Override
    public void close() {
    }
}
