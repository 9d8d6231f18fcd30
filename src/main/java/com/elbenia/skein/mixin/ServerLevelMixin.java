package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.core.EntityTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.CollectingNeighborUpdater;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Binds the level's scheduled-tick containers to it at the start of each tick, hands the entity
 * loop to {@link EntityTicker}, and defers or parks level writes made from parallel ticks.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    /**
     * Runs at HEAD on every tick, so both containers are bound to this level before any scheduled
     * tick of that tick runs.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    @HookFor(Hooks.Feature.SCHEDULED_TICKS)
    private void skein$bindTickContainers(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        ServerLevel self = (ServerLevel) (Object) this;
        ((com.elbenia.skein.core.SkeinTickContainer) self.getBlockTicks()).skein$bindLevel(self);
        ((com.elbenia.skein.core.SkeinTickContainer) self.getFluidTicks()).skein$bindLevel(self);
    }

    /** The level's entity loop: EntityTicker ticks it in parallel, or runs vanilla's loop. */
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/entity/EntityTickList;forEach(Ljava/util/function/Consumer;)V"))
    @HookFor(Hooks.Feature.ENTITIES)
    private void skein$tickEntities(EntityTickList list, Consumer<Entity> action, Operation<Void> original) {
        EntityTicker.run((ServerLevel) (Object) this, list, action, () -> original.call(list, action));
    }

    /// A spawn that {@code DeferredWork} parks is added later through
    /// {@code addFreshEntity} and reported as successful now.
    @Inject(method = "addEntity", at = @At("HEAD"), cancellable = true)
    private void skein$deferSpawn(net.minecraft.world.entity.Entity entity, CallbackInfoReturnable<Boolean> cir) {
        ServerLevel self = (ServerLevel) (Object) this;
        // The caller sees a successful add even though the entity enters later. The replay's
        // addFreshEntity comes back through addEntity and this check. When the spawn is not
        // parked, vanilla adds it now.
        if (com.elbenia.skein.core.DeferredWork.parkSpawn(self, () -> self.addFreshEntity(entity))) {
            cir.setReturnValue(true);
        }
    }

    /// Block events raised inside a deferring tick are replayed in order
    /// later.
    @Inject(method = "blockEvent", at = @At("HEAD"), cancellable = true)
    @HookFor(Hooks.Feature.IN_LEVEL)
    private void skein$deferBlockEvent(BlockPos pos, net.minecraft.world.level.block.Block block,
                                       int param, int data, CallbackInfo ci) {
        if (com.elbenia.skein.core.TickContext.deferring()) {
            ServerLevel self = (ServerLevel) (Object) this;
            // The position is made immutable because the caller may reuse a mutable one before the
            // replay runs.
            com.elbenia.skein.core.DeferredWork.deferOrdered(
                    self, () -> self.blockEvent(pos.immutable(), block, param, data));
            ci.cancel();
        }
    }

    /**
     * Every read of the shared updater in these four methods goes through here.
     */
    @WrapOperation(
            method = {
                    "updateNeighborsAt(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;Lnet/minecraft/world/level/redstone/Orientation;)V",
                    "updateNeighborsAtExceptFromFacing(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/redstone/Orientation;)V",
                    "neighborChanged(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;Lnet/minecraft/world/level/redstone/Orientation;)V",
                    "neighborChanged(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;Lnet/minecraft/world/level/redstone/Orientation;Z)V"
            },
            at = @At(
                    value = "FIELD",
                    opcode = Opcodes.GETFIELD,
                    target = "Lnet/minecraft/server/level/ServerLevel;neighborUpdater:Lnet/minecraft/world/level/redstone/CollectingNeighborUpdater;"))
    @HookFor(Hooks.Feature.IN_LEVEL)
    private CollectingNeighborUpdater skein$perThreadNeighborUpdater(
            ServerLevel self, Operation<CollectingNeighborUpdater> original) {
        // A deferring tick queues neighbor updates into its own updater
        // instead of the level's shared one.
        return com.elbenia.skein.core.TickContext.deferring()
                ? ((com.elbenia.skein.core.SkeinLevel) self).skein$neighborUpdater()
                : original.call(self);
    }

    @Inject(method = "sendBlockUpdated", at = @At("HEAD"), cancellable = true)
    @HookFor(Hooks.Feature.IN_LEVEL)
    private void skein$deferNavigationSweep(
            BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // The path-type cache entry is invalidated at once; the rest of the
        // update is replayed in order later.
        if (!com.elbenia.skein.core.TickContext.deferring()) return;
        ServerLevel self = (ServerLevel) (Object) this;
        // One immutable copy serves both the immediate invalidation and the later replay.
        BlockPos immutable = pos.immutable();
        // Invalidated now so that lookups later in the same parallel tick do not read the old path
        // type.
        self.getPathTypeCache().invalidate(immutable);
        com.elbenia.skein.core.DeferredWork.deferOrdered(
                self, () -> self.sendBlockUpdated(immutable, oldState, newState, flags));
        ci.cancel();
    }

    @Inject(method = "gameEvent", at = @At("HEAD"), cancellable = true)
    @HookFor(Hooks.Feature.IN_LEVEL)
    private void skein$deferGameEvent(
            net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event,
            net.minecraft.world.phys.Vec3 pos,
            net.minecraft.world.level.gameevent.GameEvent.Context context,
            CallbackInfo ci) {
        if (!com.elbenia.skein.core.TickContext.deferring()) {
            return;
        }
        // An event whose notification radius stays within the area this
        // thread is ticking in this level runs at once.
        ServerLevel self = (ServerLevel) (Object) this;
        com.elbenia.skein.core.TickContext.Local local =
                com.elbenia.skein.core.TickContext.local();
        // Only a thread ticking this same level can run the event inline.
        if (local.level == self
                && com.elbenia.skein.core.OrderedGroups.within(local,
                        pos.x, pos.z, event.value().notificationRadius())) {
            return;
        }
        // When the event is not parked, it runs inline after all.
        if (com.elbenia.skein.core.DeferredWork.parkFor(self, () -> self.gameEvent(event, pos, context))) {
            ci.cancel();
        }
    }

}
