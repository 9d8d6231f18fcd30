package com.elbenia.skein.mixin;

import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.SkeinExplosive;
import com.elbenia.skein.core.SkeinLevel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.PrimedTnt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Exposes the TNT explosion power and, when the fuse is about to run out, asks the level's
 * governor for an entity burst probe (only while Skein is enabled and adaptive).
 */
@HookFor({})
@Mixin(PrimedTnt.class)
public abstract class PrimedTntMixin implements SkeinExplosive {

    // Shadows PrimedTnt's private field, so the value read is the instance's current power.
    @Shadow
    private float explosionPower;

    @Override
    public float skein$explosionRadius() {
        return this.explosionPower;
    }

    @Inject(method = "setFuse", at = @At("RETURN"))
    private void skein$announceShortFuse(final int fuse, final CallbackInfo ci) {
        // Fuses of 1 or less never show 2 at the head of tick. Probing here covers TNT set to go
        // off almost at once.
        if (fuse <= 1) this.skein$requestProbe();
    }

    // Matches only a fuse of exactly 2. Smaller fuses are handled by the setFuse hook above.
    @Inject(method = "tick", at = @At("HEAD"))
    private void skein$announceDetonation(final CallbackInfo ci) {
        // Fuse nearly out: probe ahead of the detonation.
        if (PrimedTnt.class.cast(this).getFuse() == 2) this.skein$requestProbe();
    }

    private void skein$requestProbe() {
        final PrimedTnt primedTnt = PrimedTnt.class.cast(this);
        // The live flags are read on every call, so toggling them affects the next probe without
        // rebuilding anything.
        if (!SkeinConfig.Live.enabled || !SkeinConfig.Live.adaptive) return;
        // Only server levels have a governor. On any other level the probe is skipped.
        if (primedTnt.level() instanceof ServerLevel serverLevel) {
            ((SkeinLevel) serverLevel).skein$governor().requestEntityBurstProbe();
        }
    }
}
