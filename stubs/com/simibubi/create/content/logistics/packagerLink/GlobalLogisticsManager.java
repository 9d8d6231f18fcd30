// Stand-in for Create's com.simibubi.create.content.logistics.packagerLink.GlobalLogisticsManager: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/** The logistics networks of a server: their owners, their links, and which links are loaded. */
public class GlobalLogisticsManager {
    /** How many ticks a queued promise stays. */
    public static final int PROMISE_TICKS = 20 * 60;

    private static final class Network {
        UUID owner;
        final Set<GlobalPos> links = new HashSet<>();
        final Set<GlobalPos> loaded = new HashSet<>();
        /** The game time at which each queued promise expires, oldest first. */
        final Deque<Long> promises = new ArrayDeque<>();
    }

    private final Map<UUID, Network> networks = new HashMap<>();

    /** Links load again with their chunks, so a (re)loaded level starts with none loaded. */
    public void levelLoaded(LevelAccessor level) {
        for (Network network : networks.values()) {
            network.loaded.clear();
        }
    }

    public void linkAdded(UUID networkId, GlobalPos pos, UUID owner) {
        Network network = networks.computeIfAbsent(networkId, id -> new Network());
        if (network.owner == null) {
            network.owner = owner;
        }
        network.links.add(pos);
        network.loaded.add(pos);
    }

    public void linkLoaded(UUID networkId, GlobalPos pos) {
        Network network = networks.computeIfAbsent(networkId, id -> new Network());
        network.links.add(pos);
        network.loaded.add(pos);
    }

    public void linkRemoved(UUID networkId, GlobalPos pos) {
        Network network = networks.get(networkId);
        if (network == null) {
            return;
        }
        network.links.remove(pos);
        network.loaded.remove(pos);
        if (network.links.isEmpty()) {
            networks.remove(networkId);
        }
    }

    /** The link's chunk unloaded: it still belongs to the network but is not loaded. */
    public void linkInvalidated(UUID networkId, GlobalPos pos) {
        Network network = networks.get(networkId);
        if (network != null) {
            network.loaded.remove(pos);
        }
    }

    public int getUnloadedLinkCount(UUID networkId) {
        Network network = networks.get(networkId);
        return network == null ? 0 : network.links.size() - network.loaded.size();
    }

    public boolean hasQueuedPromises(UUID networkId) {
        Network network = networks.get(networkId);
        return network != null && !network.promises.isEmpty();
    }

    /** Queues a promise on the network, due to expire {@link #PROMISE_TICKS} after {@code now}. */
    public void queuePromise(UUID networkId, long now) {
        networks.computeIfAbsent(networkId, id -> new Network()).promises.addLast(now + PROMISE_TICKS);
    }

    /** Drops the promises that have expired by the level's game time. */
    public void tick(Level level) {
        long now = level.getGameTime();
        for (Network network : networks.values()) {
            while (!network.promises.isEmpty() && network.promises.peekFirst() <= now) {
                network.promises.removeFirst();
            }
        }
    }
}
