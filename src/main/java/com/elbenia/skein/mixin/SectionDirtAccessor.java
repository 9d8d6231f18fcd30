/*
 * Exposes SectionStorage's dirty set and height accessor through ChunkScan.Dirt, which lets
 * ChunkMapScanMixin cast its PoiManager to ChunkScan.Dirt for the maySave checks.
 */
package com.elbenia.skein.mixin;

import com.elbenia.skein.core.ChunkScan;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.storage.SectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the two SectionStorage internals {@code ChunkScan.Dirt} needs.
 */
@Mixin(SectionStorage.class)
public interface SectionDirtAccessor extends ChunkScan.Dirt {
    /**
     * Mixin generates this getter over the storage's dirty field.
     */
    @Override
    @Accessor("dirty")
    LongLinkedOpenHashSet skein$dirty();

    /**
     * Generated getter over the levelHeightAccessor field.
     */
    @Override
    @Accessor("levelHeightAccessor")
    LevelHeightAccessor skein$heightAccessor();
}
