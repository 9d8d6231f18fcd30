package com.elbenia.skein.mixin.compat;

import com.elbenia.skein.core.SpeeDeeCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes SpeeDee's {@code TickCache.blockEpoch} through the {@link SpeeDeeCache.Epoch} contract, so
 * Skein can retire the block-read epoch when a tick's block phase ends.
 */
@Mixin(targets = "com.elbenia.speedeeentity.ofem.TickCache", remap = false)
public abstract class SpeeDeeBlockEpochMixin implements SpeeDeeCache.Epoch {

    @Shadow(remap = false)
    public long blockEpoch;

    @Override
    public void skein$endBlockEpoch() {
        // This is a plain, non-atomic increment of a public field. Callers must not end the same
        // cache's epoch from two threads at once.
        blockEpoch++;
    }
}
