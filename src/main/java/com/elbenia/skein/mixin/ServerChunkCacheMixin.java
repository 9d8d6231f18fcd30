package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.Skein;
import com.elbenia.skein.core.ChunkSlots;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.LookupTickets;
import com.elbenia.skein.core.SkeinChunkSource;
import com.elbenia.skein.core.TickContext;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the shared one-entry chunk memo out of parallel ticks, guards chunk
 * fetches made from a parallel tick so they never load, and parks ticket and
 * tracking writes for the barrier. {@link ChunkSlots} caches the lookups per
 * thread instead.
 */
@Mixin(value = ServerChunkCache.class, priority = 1500)
public abstract class ServerChunkCacheMixin implements SkeinChunkSource {
    /// The thread the cache treats as its owner; swapped by
    /// {@link #skein$rebindThread}.
    @Shadow @Final @Mutable protected Thread mainThread;
    @Shadow @Final public ServerLevel level;
    @Shadow @Final public ChunkMap chunkMap;
    @Shadow @Final private net.minecraft.world.level.TicketStorage ticketStorage;
    @Shadow @Final private long[] lastChunkPos;

    /**
     * Every read of mainThread inside the three fetch methods goes through here, so the owner
     * those methods see depends on the calling thread and not on the field alone.
     */
    @WrapOperation(
            method = {"getChunk", "getChunkNow", "getChunkFuture"},
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                     target = "Lnet/minecraft/server/level/ServerChunkCache;mainThread:Ljava/lang/Thread;"))
    private Thread skein$currentOwner(ServerChunkCache self, Operation<Thread> original) {
        // A thread that owns this level's tick is treated as the cache's owner.
        if (TickContext.owns(this.level)) {
            // Handing back the caller itself makes the owner comparison succeed for a thread that
            // is ticking this level.
            return Thread.currentThread();
        }
        Thread main = original.call(self);
        // During the parallel phase, the main thread running inside a tick
        // context is not treated as the owner: a null owner keeps it off the
        // owner-only paths.
        if (main == Thread.currentThread()
                && TickContext.current() != null && DimensionTicker.phaseActive()) {
            // A null owner never equals a live thread, so the owner comparison fails for the main
            // thread while the parallel phase runs.
            return null;
        }
        return main;
    }

    /// Makes {@code owner} the thread the cache treats as its owner and
    /// returns the previous one, so the caller can restore it.
    @Override
    public Thread skein$rebindThread(Thread owner) {
        Thread before = this.mainThread;
        this.mainThread = owner;
        return before;
    }

    // Positions no chunk can have: inside a deferring tick getChunkNow always
    // misses the shared memo, and the shared entries stay untouched.
    @Unique
    private static final long[] SKEIN_POISONED_CACHE = {
        net.minecraft.world.level.ChunkPos.INVALID_CHUNK_POS,
        net.minecraft.world.level.ChunkPos.INVALID_CHUNK_POS,
        net.minecraft.world.level.ChunkPos.INVALID_CHUNK_POS,
        net.minecraft.world.level.ChunkPos.INVALID_CHUNK_POS,
    };

    /**
     * Inside a deferring tick, getChunkNow reads a private array instead of the shared memo, so it
     * never sees entries written by other threads.
     */
    @WrapOperation(
            method = "getChunkNow",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                     target = "Lnet/minecraft/server/level/ServerChunkCache;lastChunkPos:[J"))
    @HookFor(Hooks.Feature.IN_LEVEL)
    private long[] skein$bypassSharedCache(ServerChunkCache self, Operation<long[]> original) {
        return TickContext.deferring() ? SKEIN_POISONED_CACHE : original.call(self);
    }

    /**
     * The matching write side: a deferring tick never stores into the shared memo, so the memo
     * only holds entries written outside deferring ticks.
     */
    @Inject(method = "storeInCache", at = @At("HEAD"), cancellable = true)
    @HookFor(Hooks.Feature.IN_LEVEL)
    private void skein$skipSharedCacheWrite(long position, ChunkAccess chunk, ChunkStatus status, CallbackInfo ci) {
        if (TickContext.deferring()) {
            ci.cancel();
        }
    }

    /// Clearing the shared memo also invalidates every thread's chunk slots,
    /// by moving the level's chunk generation.
    @Inject(method = "clearCache", at = @At("HEAD"))
    private void skein$invalidateThreadCaches(CallbackInfo ci) {
        ((com.elbenia.skein.core.SkeinLevel) this.level).skein$bumpChunkGeneration();
    }

    /// A chunk held in this thread's slots for the current generation is
    /// answered without asking the level.
    @WrapMethod(method = "hasChunk")
    private boolean skein$cachedHasChunk(int x, int z, Operation<Boolean> original) {
        com.elbenia.skein.core.TickContext.Local local =
                com.elbenia.skein.core.TickContext.local();
        // The slots are skipped when the feature is off, or for a non-deferring caller that is not
        // ticking this level; a deferring caller from any level reaches them.
        if (!com.elbenia.skein.SkeinConfig.Live.enabled
                || (!local.deferring && local.level != this.level)) {
            return original.call(x, z);
        }
        // Only a FULL-status slot hit answers true.
        if (local.chunkSlots.get(this, ((com.elbenia.skein.core.SkeinLevel) this.level)
                .skein$chunkGeneration(), net.minecraft.world.level.ChunkPos.pack(x, z),
                net.minecraft.world.level.chunk.status.ChunkStatus.FULL) != null) {
            return true;
        }
        // A slot miss does not prove the chunk is absent, so the level is asked.
        return original.call(x, z);
    }

    /// Outside a deferring tick the vanilla path runs, with this thread's
    /// slots in front of it for the level's own tick. Inside one, only chunks
    /// that are already loaded or loading are served; anything else is refused.
    @WrapMethod(method = "getChunk")
    private ChunkAccess skein$guardChunkFetch(
            int x, int z, ChunkStatus status, boolean load,
            Operation<ChunkAccess> original) {
        com.elbenia.skein.core.TickContext.Local local =
                com.elbenia.skein.core.TickContext.local();
        // A thread ticking no level has a null level and skips this check. Outside the parallel
        // phase the refusal returns normally and the fetch goes on below.
        if (local.level != this.level && local.level != null) {
            this.skein$refuseAcrossLevels(local.level);
        }
        // The owning level's own fetch goes through the slots when enabled;
        // every other non-deferring fetch is plain vanilla.
        if (!local.deferring) {
            // Only the owning level's own fetch may use the slots; other non-deferring fetches run
            // vanilla untouched.
            if (local.level != this.level || !com.elbenia.skein.SkeinConfig.Live.enabled) {
                return original.call(x, z, status, load);
            }
            long position = net.minecraft.world.level.ChunkPos.pack(x, z);
            ChunkAccess cached = local.chunkSlots.get(this,
                    ((com.elbenia.skein.core.SkeinLevel) this.level).skein$chunkGeneration(),
                    position, status);
            if (cached != null) {
                return cached;
            }
            // With load false, result can be null, and nothing is remembered for it.
            ChunkAccess result = original.call(x, z, status, load);
            this.skein$rememberOwnerFetch(position, status, result, local);
            return result;
        }
        com.elbenia.skein.core.SkeinLevel level =
                (com.elbenia.skein.core.SkeinLevel) this.level;
        long position = net.minecraft.world.level.ChunkPos.pack(x, z);
        long generation = level.skein$chunkGeneration();
        com.elbenia.skein.core.ChunkSlots slots = local.chunkSlots;

        // From here on the caller is deferring, so nothing may be loaded.
        ChunkAccess cached = slots.get(this, generation, position, status);
        if (cached != null) {
            local.chunkHits += 1;
            return cached;
        }
        // Counted as a miss first; if the map answers below, the miss is turned back into a hit,
        // so each call counts exactly once.
        local.chunkMisses += 1;
        // Reads the visible holder map only, which never starts a load.
        ChunkHolder holder = this.chunkMap.getVisibleChunkIfPresent(position);
        if (holder != null) {
            LevelChunk loading = holder.currentlyLoading;
            // A chunk still being loaded is handed out as is but never put in the slots, so the
            // slots never hold it.
            if (loading != null) {
                return loading;
            }
            // A lower ticket level means a more loaded chunk, so a level at or below the status's
            // level means the holder is kept at least at that status.
            if (holder.getTicketLevel() <= net.minecraft.server.level.ChunkLevel.byStatus(status)) {
                ChunkAccess published = holder.getChunkIfPresent(status);
                if (published != null) {
                    // A required read adds a lookup ticket for the chunk. The ticket write goes
                    // through parking rather than straight from this thread.
                    if (load) {
                        this.skein$parkTicket(holder.getPos(), status);
                    }
                    // Stored under the current generation, so a later clearCache makes it stale
                    // for every thread.
                    slots.put(this, generation, position, status, published);
                    // Answered from the map after all: count it as a hit.
                    local.chunkHits += 1;
                    local.chunkMisses -= 1;
                    return published;
                }
            }
        }
        // An optional read that cannot be served returns null. A required one is refused with an
        // exception, because it would need a load.
        skein$warnRefused(x, z, status, load);
        if (!load) {
            return null;
        }
        // A required chunk that is not loaded may not be loaded from a
        // parallel tick.
        throw new com.elbenia.skein.core.SkeinRefusal(
                "Skein: refusing to load chunk [" + x + ", " + z + "] at " + status
                        + " from a parallel tick; the ticking entity or block should have been"
                        + " pinned (see entities.loadedMarginChunks)");
    }

    /**
     * Holds the System.nanoTime of the last logged refusal.
     */
    @Unique
    private static final java.util.concurrent.atomic.AtomicLong SKEIN_LAST_REFUSAL =
            new java.util.concurrent.atomic.AtomicLong();

    /// Logs a refused load, at most once every five seconds across all threads.
    @Unique
    private static void skein$warnRefused(
            int x, int z, ChunkStatus status, boolean load) {
        long now = System.nanoTime();
        long last = SKEIN_LAST_REFUSAL.get();
        // Subtracting nanoTime values stays correct across overflow. The compare-and-set lets only
        // one of several racing threads log, and losers do not retry. Example: logged at t, a
        // refusal at t+3s is silent, one at t+6s logs.
        if (now - last > 5_000_000_000L
                && SKEIN_LAST_REFUSAL.compareAndSet(last, now)) {
            Skein.LOGGER.warn(
                    "Skein: refused to load chunk [{}, {}] at {} for a parallel tick on {} ({} read);"
                            + " the asker should tick serially -- raise entities.loadedMarginChunks if it is a mob",
                    x, z, status, Thread.currentThread().getName(), load ? "required" : "optional");
        }
    }

    /// A level ticking in parallel may not ask another level for chunks; the
    /// asker is reported to the dimension ticker and the request refused.
    @Unique
    private void skein$refuseAcrossLevels(
            net.minecraft.world.level.Level from) {
        // Outside the parallel phase, or with the feature off, reads across levels are allowed.
        if (!com.elbenia.skein.core.DimensionTicker.phaseActive()
                || !com.elbenia.skein.SkeinConfig.Live.enabled) {
            return;
        }
        // The asker is reported before the throw, so the report happens even though the fetch
        // fails.
        com.elbenia.skein.core.DimensionTicker.reachedAcross(from, this.level);
        throw new com.elbenia.skein.core.SkeinRefusal(
                "Skein: " + from.dimension().identifier() + " asked for a chunk in "
                        + this.level.dimension().identifier() + " while both were ticking in"
                        + " parallel; " + from.dimension().identifier() + " ticks after the other"
                        + " dimensions from now on");
    }

    /// The owner's fetch is remembered only when its holder is not in the
    /// middle of loading a chunk.
    @Unique
    private void skein$rememberOwnerFetch(long position, ChunkStatus status, ChunkAccess result,
                                          com.elbenia.skein.core.TickContext.Local local) {
        ChunkHolder holder = this.chunkMap.getVisibleChunkIfPresent(position);
        // The holder is looked up after the fetch; a result taken while the holder was still
        // loading is not remembered.
        if (result != null && holder != null && holder.currentlyLoading == null) {
            local.chunkSlots.put(this, ((com.elbenia.skein.core.SkeinLevel) this.level)
                    .skein$chunkGeneration(), position, status, result);
        }
    }

    /// Adds a lookup ticket at the status's level for a chunk a load request
    /// was served from, parked when possible and written directly otherwise.
    @Unique
    private void skein$parkTicket(net.minecraft.world.level.ChunkPos pos, ChunkStatus status) {
        net.minecraft.world.level.TicketStorage storage = this.ticketStorage;
        int ticketLevel = net.minecraft.server.level.ChunkLevel.byStatus(status);
        Runnable write = () -> ((LookupTickets.Once) storage).skein$addLookupTicket(pos, ticketLevel);
        // When neither deferral past the barrier nor ordered parking takes the write, it runs at
        // once on this thread.
        if (!this.skein$parkWrite(write)) {
            write.run();
        }
    }

    /// Defers the write past the dimension barrier when called from outside
    /// this level's tick, otherwise parks it in order; true if it was taken.
    @Unique
    private boolean skein$parkWrite(Runnable write) {
        // Deferral past the barrier is tried only by a thread not ticking this level. If it is
        // declined, the write falls through to ordered parking.
        if (com.elbenia.skein.core.TickContext.current() != this.level
                && com.elbenia.skein.core.DimensionTicker.deferPastBarrier(write)) {
            return true;
        }
        return com.elbenia.skein.core.DeferredWork.parkOrdered(write);
    }

    @Inject(method = "addTicketWithRadius", at = @At("HEAD"), cancellable = true)
    private void skein$parkAddRadiusTicket(
            net.minecraft.server.level.TicketType type, net.minecraft.world.level.ChunkPos pos, int radius, CallbackInfo ci) {
        net.minecraft.world.level.TicketStorage storage = this.ticketStorage;
        // The replay writes to ticket storage directly rather than through the cache method, so it
        // does not enter this hook again. When the write is not taken, vanilla runs inline.
        if (skein$parkWrite(() -> storage.addTicketWithRadius(type, pos, radius))) {
            ci.cancel();
        }
    }

    @Inject(method = "removeTicketWithRadius", at = @At("HEAD"), cancellable = true)
    private void skein$parkRemoveRadiusTicket(
            net.minecraft.server.level.TicketType type, net.minecraft.world.level.ChunkPos pos, int radius, CallbackInfo ci) {
        net.minecraft.world.level.TicketStorage storage = this.ticketStorage;
        // Same parking as for adding; the removal stays ordered with adds parked before it.
        if (skein$parkWrite(() -> storage.removeTicketWithRadius(type, pos, radius))) {
            ci.cancel();
        }
    }

    /// A player's chunk-tracking move made from a parallel tick is parked
    /// for the barrier.
    @Inject(method = "move(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("HEAD"), cancellable = true)
    private void skein$parkPlayerMove(ServerPlayer player, CallbackInfo ci) {
        // The level's own non-deferring tick applies the move inline.
        if (!com.elbenia.skein.core.TickContext.deferring()
                && com.elbenia.skein.core.TickContext.current() == this.level) {
            return;
        }
        ServerChunkCache self = (ServerChunkCache) (Object) this;
        // The replay calls move again and so passes through this check once more.
        if (skein$parkWrite(() -> self.move(player))) {
            // Logged only for the first parked move.
            skein$noteFirstParkedMove();
            ci.cancel();
        }
    }

    /// Entity tracking starts and ends made from a parallel tick or from
    /// another level are parked the same way.
    @Inject(method = "addEntity(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void skein$parkTrackingStart(net.minecraft.world.entity.Entity entity, CallbackInfo ci) {
        if (!com.elbenia.skein.core.TickContext.deferring()
                && com.elbenia.skein.core.TickContext.current() == this.level) {
            return;
        }
        ServerChunkCache self = (ServerChunkCache) (Object) this;
        // The replay calls addEntity again and goes back through this check.
        if (skein$parkWrite(() -> self.addEntity(entity))) {
            ci.cancel();
        }
    }

    @Inject(method = "removeEntity(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void skein$parkTrackingEnd(net.minecraft.world.entity.Entity entity, CallbackInfo ci) {
        if (!com.elbenia.skein.core.TickContext.deferring()
                && com.elbenia.skein.core.TickContext.current() == this.level) {
            return;
        }
        ServerChunkCache self = (ServerChunkCache) (Object) this;
        // The replay calls removeEntity again and goes back through this check.
        if (skein$parkWrite(() -> self.removeEntity(entity))) {
            ci.cancel();
        }
    }

    @Unique
    private static final java.util.concurrent.atomic.AtomicBoolean
            SKEIN_REPORTED_PARKED_MOVE = new java.util.concurrent.atomic.AtomicBoolean();

    @Unique
    private static void skein$noteFirstParkedMove() {
        // Static, so the message is logged once for the whole process and across all levels.
        if (SKEIN_REPORTED_PARKED_MOVE.compareAndSet(false, true)) {
            Skein.LOGGER.info(
                    "Skein: a parallel tick moved a player's chunk tracking on {};"
                            + " the distance-manager write is parked for the barrier."
                            + " This is logged once.",
                    Thread.currentThread().getName());
        }
    }

    /// The future-returning fetch gets the same guard as {@code getChunk}:
    /// inside a deferring tick only an already published chunk is returned.
    @WrapMethod(method = "getChunkFuture")
    private java.util.concurrent.CompletableFuture<net.minecraft.server.level.ChunkResult<ChunkAccess>>
    skein$guardChunkFuture(
            int x, int z, ChunkStatus status, boolean load,
            Operation<java.util.concurrent.CompletableFuture<net.minecraft.server.level.ChunkResult<ChunkAccess>>> original) {
        com.elbenia.skein.core.TickContext.Local local =
                com.elbenia.skein.core.TickContext.local();
        // The same cross-level refusal as in getChunk, applied before anything else.
        if (local.level != this.level && local.level != null) {
            this.skein$refuseAcrossLevels(local.level);
        }
        // Non-deferring callers get vanilla, with no slot lookup on this path.
        if (!local.deferring) {
            return original.call(x, z, status, load);
        }
        // Unlike getChunk, a chunk that is still loading is not handed out here, and nothing is
        // put in the slots.
        ChunkHolder holder = this.chunkMap.getVisibleChunkIfPresent(
                net.minecraft.world.level.ChunkPos.pack(x, z));
        if (holder != null
                && holder.getTicketLevel() <= net.minecraft.server.level.ChunkLevel.byStatus(status)) {
            ChunkAccess published = holder.getChunkIfPresent(status);
            if (published != null) {
                if (load) {
                    this.skein$parkTicket(holder.getPos(), status);
                }
                return java.util.concurrent.CompletableFuture.completedFuture(
                        net.minecraft.server.level.ChunkResult.of(published));
            }
        }
        skein$warnRefused(x, z, status, load);
        // The refusal comes back as an error result in a completed future, for required and
        // optional reads alike, rather than as an exception.
        return java.util.concurrent.CompletableFuture.completedFuture(
                net.minecraft.server.level.ChunkResult.error(
                        "Skein: a parallel tick may not load chunks"));
    }
}
