// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect on one entity, with the ticks it has left. */
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this.effect = effect;
        this.duration = duration;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tick() {
        if (duration > 0) duration--;
        return duration > 0;
    }
}
