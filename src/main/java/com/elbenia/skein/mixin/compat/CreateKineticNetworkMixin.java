/*
 * Puts the listed KineticNetwork methods behind the single CreateCompat.LOCK monitor, so
 * membership changes, stress and capacity recalculation, and the read queries from different
 * threads run one at a time. Each wrapper forwards its arguments in order and returns the
 * original's result unchanged. Because the monitor is reentrant, a wrapped method calling another
 * wrapped one on the same thread does not block itself. Methods of the network not listed here run
 * without the lock.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.CreateCompat;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Serialises Create's {@code KineticNetwork} membership and stress/capacity methods under the
 * shared {@code CreateCompat.LOCK}.
 *
 * <p>The block-entity parameters are taken as {@code @Coerce Object} so this mixin does not need
 * Create's block entity type at compile time; the value is passed on untouched.</p>
 */
@HookFor({Hooks.Feature.BLOCK_ENTITIES, Hooks.Feature.ENTITIES})
@Pseudo
@Mixin(targets = "com.simibubi.create.content.kinetics.KineticNetwork", remap = false)
public abstract class CreateKineticNetworkMixin {

    // The parameter list must match initFromTE's exactly, with the Operation last, or MixinExtras
    // cannot bind the wrapper.
    @WrapMethod(method = "initFromTE")
    private void skein$initFromTE(final float maxStress, final float currentStress, final int members,
            final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(maxStress, currentStress, members);
        }
    }

    // Adding under the lock keeps a concurrent getSize or calculateStress, which take the same
    // monitor, from seeing the addition half-done.
    @WrapMethod(method = "addSilently")
    private void skein$addSilently(@Coerce final Object be, final float lastCapacity,
            final float lastStress, final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(be, lastCapacity, lastStress);
        }
    }

    @WrapMethod(method = "add")
    private void skein$add(@Coerce final Object be, final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(be);
        }
    }

    // Per-member capacity changes share the lock with the capacity totals, so one cannot land
    // partway through updateCapacity on another thread.
    @WrapMethod(method = "updateCapacityFor")
    private void skein$updateCapacityFor(@Coerce final Object be, final float capacity,
            final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(be, capacity);
        }
    }

    // Same reasoning as updateCapacityFor, for stress against updateStress and calculateStress.
    @WrapMethod(method = "updateStressFor")
    private void skein$updateStressFor(@Coerce final Object be, final float stress,
            final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(be, stress);
        }
    }

    // Removal is serialised with add, so a block entity added and removed from two threads ends in
    // the order each took the lock.
    @WrapMethod(method = "remove")
    private void skein$remove(@Coerce final Object be, final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(be);
        }
    }

    @WrapMethod(method = "sync")
    private void skein$sync(final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call();
        }
    }

    @WrapMethod(method = "updateCapacity")
    private void skein$updateCapacity(final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call();
        }
    }

    @WrapMethod(method = "updateStress")
    private void skein$updateStress(final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call();
        }
    }

    @WrapMethod(method = "updateNetwork")
    private void skein$updateNetwork(final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call();
        }
    }

    // Even reads are locked, so the total is computed while no wrapped method is changing members
    // or their values.
    @WrapMethod(method = "calculateCapacity")
    private float skein$calculateCapacity(final Operation<Float> original) {
        synchronized (CreateCompat.LOCK) {
            return original.call();
        }
    }

    @WrapMethod(method = "calculateStress")
    private float skein$calculateStress(final Operation<Float> original) {
        synchronized (CreateCompat.LOCK) {
            return original.call();
        }
    }

    @WrapMethod(method = "getActualCapacityOf")
    private float skein$getActualCapacityOf(@Coerce final Object be, final Operation<Float> original) {
        synchronized (CreateCompat.LOCK) {
            return original.call(be);
        }
    }

    @WrapMethod(method = "getActualStressOf")
    private float skein$getActualStressOf(@Coerce final Object be, final Operation<Float> original) {
        synchronized (CreateCompat.LOCK) {
            return original.call(be);
        }
    }

    // The boxed Integer from the Operation is unboxed to int; it comes from a primitive return, so
    // it is not null.
    @WrapMethod(method = "getSize")
    private int skein$getSize(final Operation<Integer> original) {
        synchronized (CreateCompat.LOCK) {
            return original.call();
        }
    }
}
