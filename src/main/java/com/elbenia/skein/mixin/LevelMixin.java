/*
 * Attaches per-level concurrency state to each Level and reroutes some level internals so that
 * code running in a deferring tick context works on its own copies instead of shared fields. The
 * constructor hook builds the partitions, cluster pass, governor, chunk-load lock, counters and
 * per-thread neighbor updaters, and may replace the random source; the SkeinLevel accessors then
 * hand these out. The wrapped field reads and writes in getBlockRandomPos, setBlock and
 * neighborShapeChanged check TickContext.deferring() and redirect to TickContext.local() or the
 * thread-local updater, and fall back to the vanilla fields otherwise. Block entity tickers and
 * fresh block entities added while deferring are queued through DeferredWork, and the in-place
 * call is cancelled.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.ClusterPartition;
import com.elbenia.skein.core.ClusterPass;
import com.elbenia.skein.core.CollisionQueries;
import com.elbenia.skein.core.DeferredWork;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.Partition;
import com.elbenia.skein.core.PhaseGovernor;
import com.elbenia.skein.core.ProjectileQueries;
import com.elbenia.skein.core.SkeinLevel;
import com.elbenia.skein.core.SkeinRandom;
import com.elbenia.skein.core.SubTickOrder;
import com.elbenia.skein.core.TickContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.redstone.CollectingNeighborUpdater;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.BlockSnapshot;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin that glues Skein's per-Level infrastructure onto every Level instance.
 * At construction we hand the level fresh {@link Partition partitions},
 * a {@link PhaseGovernor}, and (for server worlds, when enabled) wrap its
 * {@link RandomSource} in a thread-safe variant.
 * Everything hangs off the Level so any subsystem can reach the right structure
 * from the level itself.
 */
@Mixin(Level.class)
public abstract class LevelMixin implements SkeinLevel {

	/**
	 * The shared vanilla updater, returned by skein$vanillaNeighborUpdater and still used by
	 * neighborShapeChanged on non-deferring threads.
	 */
	@Shadow
	@Final
	protected CollectingNeighborUpdater neighborUpdater;

	/**
	 * Mutable so skein$init can swap it for a SkeinRandom after the constructor has set it.
	 */
	@Shadow
	@Final
	@Mutable
	public RandomSource random;

	/**
	 * Mutable so skein$rebindThread can reassign the owning thread at runtime.
	 */
	@Shadow
	@Final
	@Mutable
	private Thread thread;

	/**
	 * Wraps the LevelEntityGetter.get call inside getEntities and picks a candidate wrapper for
	 * the consumer based on the query's predicate. Predicates that are neither filter type leave
	 * the consumer unchanged.
	 */
	@WrapOperation(
			method = "getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
			at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/entity/LevelEntityGetter;get(Lnet/minecraft/world/phys/AABB;Ljava/util/function/Consumer;)V"))
	@HookFor({Hooks.Feature.PROJECTILE_QUERIES, Hooks.Feature.COLLISION_QUERIES})
	private void skein$projectileCandidates(
			final LevelEntityGetter<Entity> getter,
			final AABB bounds,
			Consumer<Entity> consumer,
			final Operation<Void> original,
			@Local(argsOnly = true) final Predicate<? super Entity> predicate) {
		// The projectile filter is honoured only when its level is this exact instance; a
		// projectile filter from another level falls through to the collision check.
		if (predicate instanceof ProjectileQueries.Filter filter && filter.level() == (Object) this) {
			consumer = new ProjectileQueries.Candidates<>(consumer);
		} else if (predicate instanceof CollisionQueries.Filter) {
			consumer = new CollisionQueries.Candidates<>(consumer);
		}
		// The getter always runs once, with either the wrapped or the original consumer.
		original.call(getter, bounds, consumer);
	}

	/** Marks the predicate of an entity-collision query with its source, for the candidate scan. */
	@WrapOperation(
			method = "getEntityCollisions",
			at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;"))
	@HookFor(Hooks.Feature.COLLISION_QUERIES)
	private List<Entity> skein$markCollisionQuery(final Level level, final Entity source, final AABB bounds,
			final Predicate<? super Entity> predicate, final Operation<List<Entity>> original) {
		return original.call(level, source, bounds, CollisionQueries.mark(source, predicate));
	}

	/**
	 * The partitions, cluster state and governor are all created in skein$init and never
	 * reassigned in this class, so the accessors return the same objects for the level's lifetime.
	 */
	@Unique
	private Partition<Entity> skein$entityPartition;

	@Unique
	private Partition<LevelChunk> skein$chunkPartition;

	@Unique
	private Partition<TickingBlockEntity> skein$blockEntityPartition;

	@Unique
	private ClusterPartition<TickingBlockEntity> skein$blockEntityGroups;

	@Unique
	private ClusterPass skein$clusterPass;

	@Unique
	private PhaseGovernor skein$governor;

	/**
	 * Holds one updater per thread, built lazily from this level and the constructor's
	 * maxChainedNeighborUpdates.
	 */
	@Unique
	private ThreadLocal<CollectingNeighborUpdater> skein$neighborUpdaters;

	@Unique
	private ReentrantLock skein$chunkLoadLock;

	/**
	 * Starts at zero; it is read by skein$chunkGeneration and only ever incremented by
	 * skein$bumpChunkGeneration.
	 */
	@Unique
	private AtomicLong skein$chunkGeneration;

	/**
	 * Replaces the vanilla sub-tick counter entirely; see skein$nextSubTickCount.
	 */
	@Unique
	private final AtomicLong skein$subTickCount = new AtomicLong();

	/**
	 * Runs at constructor return, so vanilla fields such as random are already assigned when they
	 * are read and wrapped here.
	 */
	@Inject(method = "<init>", at = @At("RETURN"))
	private void skein$init(
			final WritableLevelData levelData,
			final ResourceKey<Level> dimension,
			final RegistryAccess registries,
			final Holder<DimensionType> dimensionType,
			final boolean isClientSide,
			final boolean isDebug,
			final long biomeZoomSeed,
			final int maxChainedNeighborUpdates,
			final CallbackInfo ci) {
		final Level self = (Level) (Object) this;
		this.skein$entityPartition = new Partition<>();
		this.skein$chunkPartition = new Partition<>();
		this.skein$blockEntityPartition = new Partition<>();
		this.skein$blockEntityGroups = new ClusterPartition<>();
		this.skein$clusterPass = new ClusterPass();
		this.skein$governor = new PhaseGovernor();
		this.skein$chunkLoadLock = new ReentrantLock();
		this.skein$chunkGeneration = new AtomicLong();
		// Neighbor updates collect per thread; the vanilla updater stays reachable separately.
		this.skein$neighborUpdaters = ThreadLocal.withInitial(() -> new CollectingNeighborUpdater(self, maxChainedNeighborUpdates));
		// Only server levels are wrapped, and only when both live flags are on; client levels keep
		// the vanilla source.
		if (!isClientSide && SkeinConfig.Live.enabled && SkeinConfig.Live.threadSafeRandom) {
			this.random = new SkeinRandom(this.random);
		}
	}

	@Override
	public Partition<Entity> skein$entityPartition() {
		return this.skein$entityPartition;
	}

	@Override
	public Partition<LevelChunk> skein$chunkPartition() {
		return this.skein$chunkPartition;
	}

	@Override
	public Partition<TickingBlockEntity> skein$blockEntityPartition() {
		return this.skein$blockEntityPartition;
	}

	@Override
	public ClusterPartition<TickingBlockEntity> skein$blockEntityGroups() {
		return this.skein$blockEntityGroups;
	}

	@Override
	public ClusterPass skein$clusterPass() {
		return this.skein$clusterPass;
	}

	@Override
	public PhaseGovernor skein$governor() {
		return this.skein$governor;
	}

	@Override
	public CollectingNeighborUpdater skein$neighborUpdater() {
		// Returns the calling thread's own updater, creating it on that thread's first call.
		return this.skein$neighborUpdaters.get();
	}

	@Override
	public CollectingNeighborUpdater skein$vanillaNeighborUpdater() {
		return this.neighborUpdater;
	}

	@Override
	public ReentrantLock skein$chunkLoadLock() {
		return this.skein$chunkLoadLock;
	}

	@Override
	public long skein$chunkGeneration() {
		return this.skein$chunkGeneration.get();
	}

	@Override
	public void skein$bumpChunkGeneration() {
		this.skein$chunkGeneration.incrementAndGet();
	}

	@Unique
	private final AtomicLong skein$blockEpoch = new AtomicLong();

	@Override
	public long skein$blockEpoch() {
		return this.skein$blockEpoch.get();
	}

	@Override
	public void skein$bumpBlockEpoch() {
		this.skein$blockEpoch.incrementAndGet();
	}

	/**
	 * Swaps the level's owner thread and returns the previous one, so the caller can restore it
	 * later by passing that value back.
	 */
	@Override
	public Thread skein$rebindThread(final Thread owner) {
		final Thread before = this.thread;
		this.thread = owner;
		return before;
	}

	/**
	 * The original method is never called. The counter starts at 0, so non-deferring calls return
	 * 0, 1, 2 and so on, with atomic increments across threads. A deferring call returns UNSTAMPED
	 * and does not advance the counter.
	 */
	@WrapMethod(method = "nextSubTickCount")
	@HookFor(Hooks.Feature.IN_LEVEL)
	private long skein$nextSubTickCount(final Operation<Long> original) {
		if (TickContext.deferring()) {
			// Deferring threads get a fixed sentinel instead of a counter value.
			return SubTickOrder.UNSTAMPED;
		}
		return this.skein$subTickCount.getAndIncrement();
	}

	@WrapOperation(
			method = "getBlockEntity",
			at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
					target = "Lnet/minecraft/world/level/Level;thread:Ljava/lang/Thread;")
	)
	private Thread skein$blockEntityOwner(final Level self, final Operation<Thread> original) {
		// When the current tick context owns this level, getBlockEntity reads the calling thread
		// as the level thread, so its thread comparison matches on the worker as well.
		return TickContext.owns(self) ? Thread.currentThread() : original.call(self);
	}

	@WrapOperation(
			method = "neighborShapeChanged",
			at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
					target = "Lnet/minecraft/world/level/Level;neighborUpdater:Lnet/minecraft/world/level/redstone/CollectingNeighborUpdater;")
	)
	@HookFor(Hooks.Feature.IN_LEVEL)
	private CollectingNeighborUpdater skein$shapeUpdater(final Level self, final Operation<CollectingNeighborUpdater> original) {
		// While deferring, shape-change updates go to the calling thread's collecting updater
		// instead of the shared vanilla one.
		return TickContext.deferring() ? this.skein$neighborUpdaters.get() : original.call(self);
	}

	@WrapOperation(
			method = "getBlockRandomPos",
			at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
					target = "Lnet/minecraft/world/level/Level;randValue:I")
	)
	@HookFor(Hooks.Feature.IN_LEVEL)
	private int skein$readRandValue(final Level self, final Operation<Integer> original) {
		// This read pairs with skein$writeRandValue: both must take the same branch, or the random
		// step in getBlockRandomPos would read one copy and write the other.
		return TickContext.deferring() ? TickContext.local().randValue : original.call(self);
	}

	@WrapOperation(
			method = "getBlockRandomPos",
			at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD,
					target = "Lnet/minecraft/world/level/Level;randValue:I")
	)
	@HookFor(Hooks.Feature.IN_LEVEL)
	private void skein$writeRandValue(final Level self, final int value, final Operation<Void> original) {
		// While deferring, the new value is stored only in this thread's context and never written
		// back to the level field.
		if (TickContext.deferring()) {
			TickContext.local().randValue = value;
		} else {
			original.call(self, value);
		}
	}

	@WrapOperation(
			method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
			at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
					target = "Lnet/minecraft/world/level/Level;captureBlockSnapshots:Z")
	)
	@HookFor(Hooks.Feature.IN_LEVEL)
	private boolean skein$capturingHere(final Level self, final Operation<Boolean> original) {
		// The capture flag and the snapshot list in setBlock are both redirected under the same
		// condition, so a deferring thread sees its own flag and appends to its own list.
		return TickContext.deferring() ? TickContext.local().capturing : original.call(self);
	}

	@WrapOperation(
			method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
			at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
					target = "Lnet/minecraft/world/level/Level;capturedBlockSnapshots:Ljava/util/ArrayList;")
	)
	@HookFor(Hooks.Feature.IN_LEVEL)
	private ArrayList<BlockSnapshot> skein$capturedHere(final Level self, final Operation<ArrayList<BlockSnapshot>> original) {
		return TickContext.deferring() ? TickContext.local().captured : original.call(self);
	}

	@Inject(method = "addBlockEntityTicker", at = @At("HEAD"), cancellable = true)
	@HookFor(Hooks.Feature.IN_LEVEL)
	private void skein$deferTicker(final TickingBlockEntity ticker, final CallbackInfo ci) {
		// The ticker is registered later through an ordered deferral, and vanilla's immediate
		// registration is cancelled.
		if (TickContext.deferring()) {
			final Level self = (Level) (Object) this;
			DeferredWork.deferOrdered(self, () -> self.addBlockEntityTicker(ticker));
			ci.cancel();
		}
	}

	@Inject(method = "addFreshBlockEntities", at = @At("HEAD"), cancellable = true)
	@HookFor(Hooks.Feature.IN_LEVEL)
	private void skein$deferFreshBlockEntities(final Collection<BlockEntity> blockEntities, final CallbackInfo ci) {
		if (TickContext.deferring()) {
			final Level self = (Level) (Object) this;
			// Copied now because the caller's collection may change before the deferred task runs;
			// List.copyOf also rejects null elements.
			final Collection<BlockEntity> snapshot = List.copyOf(blockEntities);
			DeferredWork.defer(self, () -> self.addFreshBlockEntities(snapshot));
			ci.cancel();
		}
	}

	@Inject(
			method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
			at = @At("HEAD")
	)
	@HookFor({})
	private void skein$countWorldWrite(
			final BlockPos pos,
			final BlockState state,
			final int flags,
			final int limit,
			final CallbackInfoReturnable<Boolean> cir
	) {
		// Injected at HEAD without any condition, so every setBlock call is counted, including
		// calls that change nothing and calls made outside deferring.
		TickContext.local().worldWrites++;
	}
}
