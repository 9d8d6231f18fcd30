/*
 * Exposes the private seed field of LegacyRandomSource through BulkRandom.Seeded, so the
 * generator's state can be read or set directly.
 */
package com.elbenia.skein.mixin;

import com.elbenia.skein.core.BulkRandom;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LegacyRandomSource.class)
public interface LegacyRandomSourceAccessor extends BulkRandom.Seeded {

    @Override
    @Accessor("seed")
    AtomicLong skein$seed();
}
