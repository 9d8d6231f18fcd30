/*
 * Exposes SpeeDee's static collider epoch counter as the AtomicLong object itself, so callers read
 * or change it through its atomic methods.
 */
package com.elbenia.skein.mixin.compat;

import java.util.concurrent.atomic.AtomicLong;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads SpeeDee's static {@code EntityColliders.EPOCH} counter.
 */
@Mixin(targets = "com.elbenia.speedeeentity.ofem.EntityColliders", remap = false)
public interface SpeeDeeEpochAccessor {
    @Accessor(value = "EPOCH", remap = false)
    static AtomicLong skein$epoch() {
        // Mixin replaces this body when applied, so the error can only surface if the accessor was
        // never applied.
        throw new AssertionError("mixin not applied");
    }
}
