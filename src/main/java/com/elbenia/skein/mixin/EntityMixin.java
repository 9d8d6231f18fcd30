package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.DeferredWork;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HazardWatch;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TickContext;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PortalProcessor;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps entity work that reaches beyond the current task off worker threads.
 *
 * <p>Travel between two ticking levels — {@link Entity#changeDimension},
 * {@link Entity#teleportTo} or portal travel — is deferred past the dimension barrier via
 * {@link DimensionTicker#deferPastBarrier}. The closure captures the entity and the exact
 * arguments, so the deferred transfer is the same call vanilla would have made.
 *
 * <p>Reactions of listed hazard blocks ({@code entityInside}, {@code stepOn}, {@code fallOn},
 * {@code updateEntityAfterFallOn}) are parked with {@link DeferredWork#park} while clustered,
 * and {@link HazardWatch} observes whether each replay wrote the world.
 */
@Mixin(Entity.class)
public abstract class EntityMixin {
    @Shadow
    public PortalProcessor portalProcess;

    @Shadow
    protected abstract void handlePortal();

    /**
     * Defer a dimension change between two ticking levels past the barrier; the entity itself is
     * returned meanwhile. Any other change runs as in vanilla.
     */
    @Inject(method = "changeDimension", at = @At("HEAD"), cancellable = true)
    private void skein$deferForeignTravel(final TeleportTransition transition, final CallbackInfoReturnable<Entity> cir) {
        final Entity self = (Entity) (Object) this;
        // A deferral happens only if both checks pass. If deferPastBarrier refuses, the vanilla
        // change runs now. While the deferral is pending, callers get the entity back still in its
        // old level.
        if (DimensionTicker.crossesTickingLevel(self.level(), transition.newLevel()) && DimensionTicker.deferPastBarrier(() -> self.changeDimension(transition))) cir.setReturnValue(self);
    }

    /**
     * Defer a move along {@link Entity#teleportTo(ServerLevel, double, double, double,
     * Set, float, float, boolean)} into another ticking level past the barrier, reporting success meanwhile.
     */
    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FFZ)Z", at = @At("HEAD"), cancellable = true)
    private void skein$deferForeignTeleport(final ServerLevel level, final double x, final double y, final double z,
                                            final Set<Relative> relative, final float yRot, final float xRot, final boolean setCamera,
                                            final CallbackInfoReturnable<Boolean> cir) {
        final Entity self = (Entity) (Object) this;
        // true is reported before the move happens, so callers see success while the entity is
        // still in its current level.
        if (DimensionTicker.crossesTickingLevel(self.level(), level)
                && DimensionTicker.deferPastBarrier(() -> self.teleportTo(level, x, y, z, relative, yRot, xRot, setCamera))) cir.setReturnValue(true);
    }

    /**
     * Defer portal travel past the barrier, or else park it. Without a portal process there is
     * nothing to travel, so vanilla runs.
     */
    @Inject(method = "handlePortal", at = @At("HEAD"), cancellable = true)
    private void skein$deferPortalTravel(final CallbackInfo ci) {
        // Without a portal process nothing is deferred or parked, and vanilla runs.
        if (portalProcess == null) return;

        // The deferred Runnable calls handlePortal again, so when it runs it passes back through
        // this hook.
        final Runnable travel = () -> handlePortal();
        // The barrier is tried first and parking is the fallback. Only if both refuse does vanilla
        // run now.
        if (DimensionTicker.deferPastBarrier(travel) || DeferredWork.park(travel)) ci.cancel();
    }

    /**
     * Park a listed hazard block's {@code entityInside} reaction while clustered. The vanilla loop
     * passes a mutable {@code pos}, so the closure takes an immutable copy. When not clustered, when
     * the block is not listed, or when parking fails, the call runs inline.
     */
    @WrapOperation(
                   method = "checkInsideBlocks",
                   at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;entityInside(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/InsideBlockEffectApplier;Z)V"))
    @HookFor(Hooks.Feature.IN_LEVEL)
    private void skein$parkEntityInside(final BlockState state, final Level level, final BlockPos pos, final Entity entity,
                                         final InsideBlockEffectApplier effects, final boolean intersects, final Operation<Void> original) {
        if (TickContext.clustered() && SkeinConfig.Live.hazardBlocks.contains(state.getBlock())) {
            // The loop's mutable pos changes before the parked task runs, so the task must hold
            // its own copy.
            final BlockPos immutable = pos.immutable();
            if (DeferredWork.park(() -> {
                final TickContext.Local local = TickContext.local();
                // TickContext.local() is read when the replay runs, so the counter belongs to the
                // thread replaying the reaction, not to the one that parked it.
                final long before = local.worldWrites;
                original.call(state, level, immutable, entity, effects, intersects);
                HazardWatch.observe(state.getBlock(), local.worldWrites != before);
            })) return;
        }
        // This is reached when the call is not parked, including when park refuses. It runs now,
        // so the original mutable pos is still valid.
        original.call(state, level, pos, entity, effects, intersects);
    }

    /** Park a listed landing hazard's {@code stepOn} reaction while clustered. */
    @WrapOperation(
                   method = "move",
                   at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/Block;stepOn(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/entity/Entity;)V"))
    @HookFor(Hooks.Feature.IN_LEVEL)
    private void skein$parkStepOn(final Block block, final Level level, final BlockPos pos, final BlockState state, final Entity entity, final Operation<Void> original) {
        if (TickContext.clustered() && SkeinConfig.Live.landingHazards.contains(block)) {
            // pos is copied for the same reason as in entityInside: the caller's position may
            // change before the replay.
            final BlockPos immutable = pos.immutable();
            if (DeferredWork.park(() -> skein$replayWatched(block, () -> original.call(block, level, immutable, state, entity)))) return;
        }
        original.call(block, level, pos, state, entity);
    }

    /** Park a listed landing hazard's {@code fallOn} reaction while clustered. */
    @WrapOperation(
                   method = "checkFallDamage",
                   at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/Block;fallOn(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/Entity;D)V"))
    @HookFor(Hooks.Feature.IN_LEVEL)
    private void skein$parkFallOn(final Block block, final Level level, final BlockState state, final BlockPos pos, final Entity entity, final double fall, final Operation<Void> original) {
        if (TickContext.clustered() && SkeinConfig.Live.landingHazards.contains(block)) {
            // The copy pins the landing position, because the parked fallOn runs after the caller
            // has moved on.
            final BlockPos immutable = pos.immutable();
            if (DeferredWork.park(() -> skein$replayWatched(block, () -> original.call(block, level, state, immutable, entity, fall)))) return;
        }
        original.call(block, level, state, pos, entity, fall);
    }

    /** Park a listed block's {@code updateEntityAfterFallOn} reaction while clustered. */
    @WrapOperation(
                   method = "move",
                   at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/Block;updateEntityAfterFallOn(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;)V"))
    @HookFor(Hooks.Feature.IN_LEVEL)
    private void skein$parkAfterFall(final Block block, final BlockGetter getter, final Entity entity, final Operation<Void> original) {
        // updateEntityAfterFallOn takes no position, so there is nothing to copy before parking.
        if (TickContext.clustered() && SkeinConfig.Live.afterFallHazards.contains(block) && DeferredWork.park(() -> skein$replayWatched(block, () -> original.call(block, getter, entity)))) return;
        original.call(block, getter, entity);
    }

    /** Run a hazard reaction, then report whether it wrote the world (see {@link HazardWatch}). */
    @Unique
    private static void skein$replayWatched(final Block block, final Runnable reaction) {
        // The write counter is compared before and after the reaction, so any world write during
        // it reports true to HazardWatch.
        final TickContext.Local local = TickContext.local();
        final long before = local.worldWrites;
        reaction.run();
        HazardWatch.observe(block, local.worldWrites != before);
    }
}
