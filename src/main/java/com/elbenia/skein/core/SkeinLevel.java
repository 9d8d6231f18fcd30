/*
 * Per-level Skein state mixed into each level: its entity, chunk and block-entity partitions,
 * block-entity groups, cluster pass, governor, two neighbour updaters, a lock for chunk loading
 * and two counters.
 */
package com.elbenia.skein.core;

import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.redstone.CollectingNeighborUpdater;

/**
 * Skein state mixed into each level.
 */
public interface SkeinLevel {
    Partition<Entity> skein$entityPartition();
    Partition<LevelChunk> skein$chunkPartition();
    Partition<TickingBlockEntity> skein$blockEntityPartition();
    ClusterPartition<TickingBlockEntity> skein$blockEntityGroups();
    ClusterPass skein$clusterPass();
    PhaseGovernor skein$governor();

    CollectingNeighborUpdater skein$neighborUpdater();

    CollectingNeighborUpdater skein$vanillaNeighborUpdater();

    ReentrantLock skein$chunkLoadLock();

    /**
     * Each of the two counters is read through its getter and changed only through its paired bump
     * method.
     */
    long skein$chunkGeneration();

    void skein$bumpChunkGeneration();

    long skein$blockEpoch();

    void skein$bumpBlockEpoch();

    /** Bind the level to the given thread and return the thread bound before. */
    Thread skein$rebindThread(Thread newOwner);
}
