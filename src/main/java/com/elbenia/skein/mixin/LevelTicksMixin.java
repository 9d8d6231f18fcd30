package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.ClusterPartition;
import com.elbenia.skein.core.DeferredBuffer;
import com.elbenia.skein.core.DeferredWork;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.PhaseGovernor;
import com.elbenia.skein.core.ScheduledTickScope;
import com.elbenia.skein.core.ScheduledTickTicker;
import com.elbenia.skein.core.SkeinLevel;
import com.elbenia.skein.core.SkeinTickContainer;
import com.elbenia.skein.core.SubTickOrder;
import com.elbenia.skein.core.TickContext;
import com.elbenia.skein.core.TickMetrics;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes a level's scheduled-tick containers safe to reach from several threads and lets
 * {@link ScheduledTickTicker} run the collected ticks in parallel.
 *
 * <p>Every access to {@code allContainers} ({@link #skein$putContainer}, {@link #skein$removeContainer},
 * {@link #skein$lookupContainer}, {@link #skein$lookupContainerForTick}) is synchronized on the map.
 * A lookup that finds no container drops the tick, which is logged.
 *
 * <p>{@link #skein$runCollectedTicks} hands the queued ticks to {@link ScheduledTickTicker} when the
 * level is bound and at least
 * {@link com.elbenia.skein.SkeinConfig.Live#minScheduledTicks} ticks are queued; otherwise,
 * or when the ticker declines, the vanilla body runs.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(LevelTicks.class)
public abstract class LevelTicksMixin implements SkeinTickContainer {

    /**
     * Shared with vanilla code. Every get, put and remove below locks this map object itself, so
     * any new access has to lock the same object.
     */
    @Shadow
    @Final
    private Long2ObjectMap<?> allContainers;

    @Shadow
    @Final
    private Queue<ScheduledTick<?>> toRunThisTick;

    @Shadow
    @Final
    private List<ScheduledTick<?>> alreadyRunThisTick;

    @Unique
    private ServerLevel skein$level;

    @Unique
    private final ClusterPartition<ScheduledTick<?>> skein$partition = new ClusterPartition<>();

    /**
     * Counts drops for the whole life of this container and is never reset, so the log throttle
     * below applies across the level's lifetime.
     */
    @Unique
    private final AtomicLong skein$droppedTicks = new AtomicLong();

    @Override
    public void skein$bindLevel(net.minecraft.server.level.ServerLevel level) {
        skein$level = level;
    }

    /**
     * Null until a level has been bound to this container.
     */
    @Override
    public net.minecraft.server.level.ServerLevel skein$level() {
        return skein$level;
    }

    @Override
    public ClusterPartition<ScheduledTick<?>> skein$partition() {
        return skein$partition;
    }

    /**
     * Inside a deferring phase, hands the tick to the deferral buffer instead of scheduling it now.
     * An unbound container uses the current level as the owner.
     */
    @Inject(method = "schedule", at = @At("HEAD"), cancellable = true)
    private void skein$deferSchedule(ScheduledTick<?> tick, CallbackInfo ci) {
        // Outside a deferring phase the vanilla schedule path runs unchanged.
        if (!TickContext.deferring()) return;
        Level level = TickContext.current();
        // With no current level there is no owner to order by, so the tick is scheduled normally.
        if (level == null) return;
        LevelTicks self = (LevelTicks) (Object) this;
        Level owner = skein$level != null ? skein$level : level;
        // Cancel only when the buffer accepted the tick. On false the vanilla body still schedules
        // it, so a tick is never lost here.
        if (DeferredWork.deferSchedule(self, tick, SubTickOrder.schedule(self, tick, owner))) ci.cancel();
    }

    /**
     * During a deferring phase, a tick parked in the buffer counts as scheduled.
     */
    @WrapMethod(method = "hasScheduledTick")
    private boolean skein$hasScheduledTick(BlockPos pos, Object type, Operation<Boolean> original) {
        if (TickContext.deferring()) {
            DeferredBuffer buffer = TickContext.buffer();
            // The buffer is checked first. Vanilla is asked only when nothing is parked at this
            // position and type.
            if (buffer != null && buffer.hasParkedTick(this, pos, type)) return true;
        }
        return original.call(pos, type);
    }

    /**
     * Lets {@link ScheduledTickTicker} run the collected ticks when the phase governor allows it;
     * dispatches it declines, and small or unbound levels, keep the vanilla body.
     */
    @WrapMethod(method = "runCollectedTicks")
    @HookFor(Hooks.Feature.SCHEDULED_TICKS)
    private void skein$runCollectedTicks(BiConsumer<?, ?> ticker, Operation<Void> original) {
        net.minecraft.server.level.ServerLevel level = skein$level;
        // Small or unbound levels return before the governor is touched, so begin and finish are
        // never called for them.
        if (level == null || toRunThisTick.size() < SkeinConfig.Live.minScheduledTicks) {
            original.call(ticker);
            return;
        }
        PhaseGovernor governor = ((SkeinLevel) level).skein$governor();
        // begin runs outside the try, and finish in the finally block pairs with it even when
        // parallel is false or run throws.
        boolean parallel = governor.begin(TickMetrics.Phase.SCHEDULED_TICKS, ScheduledTickTicker.eligible(level));
        try {
            if (!parallel || !ScheduledTickTicker.run(this, level, toRunThisTick, alreadyRunThisTick, ticker, skein$partition)) {
                original.call(ticker);
            }
        } finally {
            governor.finish(TickMetrics.Phase.SCHEDULED_TICKS);
        }
    }

    /** While a scheduled-tick scope owns this container, the scope answers. */
    @WrapMethod(method = "willTickThisTick")
    @HookFor(Hooks.Feature.SCHEDULED_TICKS)
    private boolean skein$willTickThisTick(BlockPos pos, Object type, Operation<Boolean> original) {
        ScheduledTickScope scope = TickContext.scheduledScope();
        // A scope answers only for the container it owns. Lookups on any other container fall
        // through to vanilla.
        if (scope != null && scope.owns(this)) return scope.willTick(pos, type);
        return original.call(pos, type);
    }

    @WrapOperation(method = "addContainer", at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;put(JLjava/lang/Object;)Ljava/lang/Object;"))
    private Object skein$putContainer(Long2ObjectMap<Object> map, long chunkPos, Object container, Operation<Object> original) {
        synchronized (map) {
            return original.call(map, chunkPos, container);
        }
    }

    @WrapOperation(method = {"removeContainer"}, at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;remove(J)Ljava/lang/Object;"))
    private Object skein$removeContainer(Long2ObjectMap<Object> map, long chunkPos, Operation<Object> original) {
        synchronized (map) {
            return original.call(map, chunkPos);
        }
    }

    @WrapOperation(method = {"schedule"}, at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;get(J)Ljava/lang/Object;"))
    private Object skein$lookupContainer(Long2ObjectMap<Object> map, long chunkPos, Operation<Object> original) {
        Object container;
        // Only the get holds the lock. Counting and logging happen after it is released.
        synchronized (map) {
            container = original.call(map, chunkPos);
        }
        if (container == null) {
            // Drops 1 through 8 are logged, then only 16, 32, 64 and so on.
            long seen = skein$droppedTicks.incrementAndGet();
            // Log the first few drops, then only at powers of two.
            if (seen <= 8 || Long.bitCount(seen) == 1) {
                Skein.LOGGER.error("Skein: a scheduled tick was dropped for chunk {}, {} -- nothing will update at that position again ({} so far). If the chunk was not unloading, this is the mod's fault; please report it.", ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos), seen);
            }
        }
        // Null is still returned, so vanilla's handling of a missing container applies.
        return container;
    }

    @WrapOperation(method = {"sortContainersToTick"}, at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;get(J)Ljava/lang/Object;"))
    private Object skein$lookupContainerForTick(Long2ObjectMap<Object> map, long chunkPos, Operation<Object> original) {
        // Takes the same lock as addContainer and removeContainer.
        synchronized (map) {
            return original.call(map, chunkPos);
        }
    }
}
