package com.elbenia.skein.mixin;

import com.elbenia.skein.core.ChunkScan;

import java.util.BitSet;

import net.minecraft.server.level.ChunkHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Field-read access to the {@code ChunkHolder} changed-section state for {@link ChunkScan}: the two
 * light section filters ({@code skyChangedLightSectionFilter}, {@code blockChangedLightSectionFilter})
 * plus {@code hasChangedSections}.
 */
@Mixin(ChunkHolder.class)
public interface ChunkHolderChangesAccessor extends ChunkScan.Changes {
    /**
     * These read the fields with no lock, so a caller on another thread sees whatever value is
     * current at that moment.
     */
    @Override
    @Accessor("hasChangedSections")
    boolean skein$hasChangedSections();

    /**
     * The returned BitSet is the holder's own instance, and changing it changes the holder.
     */
    @Override
    @Accessor("skyChangedLightSectionFilter")
    BitSet skein$skyChangedLightSectionFilter();

    @Override
    @Accessor("blockChangedLightSectionFilter")
    BitSet skein$blockChangedLightSectionFilter();
}
