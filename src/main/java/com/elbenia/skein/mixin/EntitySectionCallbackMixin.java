package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.DeferredWork;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SkeinDetachable;
import com.elbenia.skein.core.TickContext;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityInLevelCallback;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Defers an entity's section move or removal while {@link TickContext} is deferring, so the section storage is written
 * later instead of from the thread that happens to run the event.
 *
 * <p>An entity that now belongs to another level is queued past the dimension barrier through {@link DimensionTicker};
 * every other entity goes to {@link DeferredWork}.
 *
 * <p>A deferred removal <em>detaches</em> this callback: the entity is given {@link EntityInLevelCallback#NULL} at once,
 * further removals through this callback are dropped while deferring, a queued foreign move is skipped, and the replayed
 * removal leaves whatever callback the entity holds by then in place.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(targets = "net.minecraft.world.level.entity.PersistentEntitySectionManager$Callback")
public abstract class EntitySectionCallbackMixin implements SkeinDetachable {
    @Shadow
    @Final
    private EntityAccess entity;   // the handle with setLevelCallback()

    @Shadow
    private long currentSectionKey;   // section the entity was last filed under

    // Set once a removal has been deferred; read by whichever thread replays the deferred work.
    @Unique
    private volatile boolean skein$detached;

    @Override
    public boolean skein$detached() {
        return skein$detached;
    }

    /**
     * Runs at HEAD so a cancelled move skips the vanilla body entirely. If no queue accepts the
     * move, it is not cancelled and runs now.
     */
    @Inject(method = "onMove", at = @At("HEAD"), cancellable = true)
    private void skein$deferMove(CallbackInfo ci) {
        if (!TickContext.deferring()) {
            return;    // not deferring: run the write now
        }

        // Same section: nothing to defer.
        if (SectionPos.asLong(this.entity.blockPosition()) == this.currentSectionKey) {
            return;
        }

        // An entity owned by another level: replay the move past the barrier, unless this callback has been detached
        // by then.
        if (skein$foreign()) {
            // If deferPastBarrier returns false, nothing was queued, so the move is left
            // uncancelled and runs now.
            if (DimensionTicker.deferPastBarrier(() -> {
                // The flag is read when the move is replayed, not when it is queued. A removal
                // deferred in between drops this move.
                if (!this.skein$detached) {
                    ((EntityInLevelCallback) (Object) this).onMove();
                }
            })) {
                ci.cancel();
            }

            return;
        }
        // Entities that are not foreign go here. That includes every entity when no level is
        // current, and any access that is not an Entity.
        if (DeferredWork.deferMove((EntityInLevelCallback) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * Whether the entity now belongs to a level other than the one being ticked.
     */
    @Unique
    private boolean skein$foreign() {
        Level current = TickContext.current();
        // This is false when no level is being ticked or the access is not an Entity.
        return current != null && this.entity instanceof Entity owner && owner.level() != current;
    }

    // Once detached, onRemove must not overwrite the callback the entity holds now.
    @WrapOperation(method = "onRemove",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/entity/EntityAccess;setLevelCallback(Lnet/minecraft/world/level/entity/EntityInLevelCallback;)V"))
    private void skein$keepLaterCallback(EntityAccess entity, EntityInLevelCallback callback,
                                         Operation<Void> original) {
        // While detached, the entity keeps whatever callback it holds. That includes the NULL set
        // below or one given later.
        if (!this.skein$detached) {
            original.call(entity, callback);
        }
    }

    @Inject(method = "onRemove", at = @At("HEAD"), cancellable = true)
    private void skein$deferRemove(Entity.RemovalReason reason, CallbackInfo ci) {
        if (!TickContext.deferring()) {
            return;
        }

        // A removal is already queued for this callback; drop this one.
        if (this.skein$detached) {
            ci.cancel();
            return;
        }
        // The target queue is chosen once here, and the same choice decides where the replay runs.
        boolean foreign = skein$foreign();
        if (foreign ? DimensionTicker.deferPastBarrier(() -> ((EntityInLevelCallback) (Object) this).onRemove(reason))
                : DeferredWork.deferRemove((EntityInLevelCallback) (Object) this, reason)) {
            // The flag is set only after a queue accepted the removal, and nothing shown ever
            // clears it. If both queues refuse, the removal runs now and the callback stays
            // attached.
            this.skein$detached = true;

            // Give the entity the no-op callback so its later events no longer reach this one.
            entity.setLevelCallback(EntityInLevelCallback.NULL);

            ci.cancel();
        }
    }
}
