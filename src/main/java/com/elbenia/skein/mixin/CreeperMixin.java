package com.elbenia.skein.mixin;

import com.elbenia.skein.core.SkeinExplosive;

import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes a creeper's explosion radius, doubled when powered. It is read live,
 * so a creeper charged later reports the larger radius.
 */
@Mixin(Creeper.class)
public abstract class CreeperMixin implements SkeinExplosive {
    @Shadow
    private int explosionRadius;

    @Shadow
    public abstract boolean isPowered();

    @Override
    public float skein$explosionRadius() {
        // For example, explosionRadius 3 reports 6.0 when powered and 3.0 otherwise.
        return isPowered() ? explosionRadius * 2.0f : explosionRadius;
    }
}
