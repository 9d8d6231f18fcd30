package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Serialises the knockback entry points of Iron's Spells {@code DamageSources} on one lock we own;
 * {@code @Pseudo} keeps this a no-op when Iron's is absent.
 */
@Pseudo
@HookFor({})
@Mixin(targets = "io.redspace.ironsspellbooks.damage.DamageSources", remap = false)
public abstract class IronsKnockbackMixin {

    /** Lock shared by both wrapped entry points. */
    @Unique
    private static final Object SKEIN_LOCK = new Object();

    // SKEIN_LOCK is private to this mixin and separate from CreateCompat.LOCK, so knockback calls
    // never contend with Create work.
    @WrapMethod(method = "ignoreNextKnockback")
    private static void skein$ignoreNextKnockback(LivingEntity entity, Operation<Void> original) {
        synchronized (SKEIN_LOCK) {
            original.call(entity);
        }
    }

    // @Coerce routes the event parameter through Object -- the body still forwards the
    // real event straight through.
    @WrapMethod(method = "cancelKnockback")
    private static void skein$cancelKnockback(@Coerce Object event, Operation<Void> original) {
        // This shares the monitor with ignoreNextKnockback. Whatever one call writes inside the
        // lock is visible to the next call of the other.
        synchronized (SKEIN_LOCK) {
            original.call(event);
        }
    }
}
