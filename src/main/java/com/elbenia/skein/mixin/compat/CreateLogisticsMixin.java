/*
 * Wraps the logistics manager's level load, link lifecycle, query and tick methods in
 * CreateCompat.LOCK, so link changes arriving from different threads are not applied while another
 * thread ticks or queries the manager. Each wrapper forwards its arguments in the target's order
 * and returns the original result unchanged; @Pseudo lets it load when Create is absent.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.CreateCompat;
import com.elbenia.skein.core.HookFor;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Serialises Create's {@code GlobalLogisticsManager} level-load, link, query and tick methods
 * under the shared {@code CreateCompat.LOCK}.
 */
@HookFor({})
@Pseudo
@Mixin(targets = "com.simibubi.create.content.logistics.packagerLink.GlobalLogisticsManager", remap = false)
public abstract class CreateLogisticsMixin {

    // Level load takes the same monitor as the link methods, so loading and link registration
    // never interleave.
    @WrapMethod(method = "levelLoaded")
    private void skein$levelLoaded(final LevelAccessor level, final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(level);
        }
    }

    // Three arguments, network, position and owner, forwarded in order; a mismatched signature
    // would stop MixinExtras binding the wrapper.
    @WrapMethod(method = "linkAdded")
    private void skein$linkAdded(final UUID network, final GlobalPos pos, final UUID owner,
            final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(network, pos, owner);
        }
    }

    @WrapMethod(method = "linkLoaded")
    private void skein$linkLoaded(final UUID network, final GlobalPos pos, final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(network, pos);
        }
    }

    @WrapMethod(method = "linkRemoved")
    private void skein$linkRemoved(final UUID network, final GlobalPos pos, final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(network, pos);
        }
    }

    @WrapMethod(method = "linkInvalidated")
    private void skein$linkInvalidated(final UUID network, final GlobalPos pos,
            final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(network, pos);
        }
    }

    // Queries lock too, so a count reflects each wrapped link change either fully before or fully
    // after it.
    @WrapMethod(method = "getUnloadedLinkCount")
    private int skein$getUnloadedLinkCount(final UUID network, final Operation<Integer> original) {
        synchronized (CreateCompat.LOCK) {
            return original.call(network);
        }
    }

    // Same reasoning as getUnloadedLinkCount, for the promise check.
    @WrapMethod(method = "hasQueuedPromises")
    private boolean skein$hasQueuedPromises(final UUID network, final Operation<Boolean> original) {
        synchronized (CreateCompat.LOCK) {
            return original.call(network);
        }
    }

    // If several levels tick on separate threads, each call waits for the monitor, so the manager
    // is ticked for one level at a time.
    @WrapMethod(method = "tick")
    private void skein$tick(final Level level, final Operation<Void> original) {
        synchronized (CreateCompat.LOCK) {
            original.call(level);
        }
    }
}
