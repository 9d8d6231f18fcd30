/*
 * Turns each wrapped method of a Neruina tick handler into a section guarded by the handler's own
 * monitor. In a mixin, this is the TickHandler instance at runtime, so ticking, initialising,
 * clearing and adding or removing tracked or errored entries on one handler run one at a time.
 * Separate handler instances do not exclude each other. Because monitors are reentrant, an
 * original that calls another wrapped method on the same handler re-enters instead of deadlocking.
 */
package com.elbenia.skein.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Wraps every entry point of Neruina's {@code TickHandler} with {@code synchronized (this)}, making
 * the handler instance the lock. {@code @Pseudo} keeps this a no-op when Neruina is absent.
 */
@Pseudo
@HookFor(Hooks.Feature.DIMENSIONS)
@Mixin(targets = "com.bawnorton.neruina.handler.TickHandler", remap = false)
public abstract class NeruinaTickHandlerMixin {

    @WrapMethod(method = "tick()V")
    private void skein$tick(Operation<Void> original) {
        // The whole tick runs under the monitor, so calls from other threads wait until it
        // finishes rather than changing the handler's state mid-tick.
        synchronized (this) {
            original.call();
        }
    }

    @WrapMethod(method = "init()V")
    private void skein$init(Operation<Void> original) {
        synchronized (this) {
            original.call();
        }
    }

    @WrapMethod(method = "clearTracked()I")
    private int skein$clearTracked(Operation<Integer> original) {
        synchronized (this) {
            // The int result is computed while the monitor is held, then boxed through
            // Operation<Integer> and unboxed on return.
            return original.call();
        }
    }

    @WrapMethod(method = "trackError(Lcom/bawnorton/neruina/extend/Errorable;Lcom/bawnorton/neruina/util/TickingEntry;)V")
    private void skein$trackError(@Coerce Object errorable, @Coerce Object entry, Operation<Void> original) {
        synchronized (this) {
            // Both Neruina-typed arguments are forwarded exactly as received; @Coerce only widens
            // their declared types in this signature.
            original.call(errorable, entry);
        }
    }

    @WrapMethod(method = "addErrored(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)V")
    private void skein$addErrored(BlockState state, BlockPos pos, Operation<Void> original) {
        synchronized (this) {
            original.call(state, pos);
        }
    }

    // removeErrored is overloaded, so each wrapper names its target by descriptor.
    @WrapMethod(method = "removeErrored(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)V")
    private void skein$removeErroredState(BlockState state, BlockPos pos, Operation<Void> original) {
        synchronized (this) {
            original.call(state, pos);
        }
    }

    /**
     * This is the single-Object overload, kept separate from the BlockState and BlockPos form
     * above by its descriptor.
     */
    @WrapMethod(method = "removeErrored(Ljava/lang/Object;)V")
    private void skein$removeErrored(Object errored, Operation<Void> original) {
        synchronized (this) {
            original.call(errored);
        }
    }

    // Wrapped arg is a Neruina TickingEntry, routed via @Coerce.
    @WrapMethod(method = "addTickingEntry(Lcom/bawnorton/neruina/util/TickingEntry;)V")
    private void skein$addTickingEntry(@Coerce Object entry, Operation<Void> original) {
        synchronized (this) {
            original.call(entry);
        }
    }

    @WrapMethod(method = "addTickingEntryUnsafe(Lcom/bawnorton/neruina/util/TickingEntry;)V")
    private void skein$addTickingEntryUnsafe(@Coerce Object entry, Operation<Void> original) {
        // The Unsafe variant takes the same monitor, so it cannot run alongside any other wrapped
        // method on this handler.
        synchronized (this) {
            original.call(entry);
        }
    }
}
