// Stand-in for Create's com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.redstone.link;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

/** The redstone link networks of each loaded level, by frequency pair. */
public class RedstoneLinkNetworkHandler {
    /** A link frequency, keyed by the item that sets it; one shared instance per item. */
    public static class Frequency {
        private static final Map<ItemStack, Frequency> SIMPLE = new ConcurrentHashMap<>();
        private final ItemStack stack;

        private Frequency(ItemStack stack) {
            this.stack = stack;
        }

        public static Frequency of(ItemStack stack) {
            return SIMPLE.computeIfAbsent(stack, Frequency::new);
        }

        public ItemStack getStack() {
            return this.stack;
        }
    }

    private final Map<LevelAccessor, Map<List<Frequency>, Set<IRedstoneLinkable>>> connections = new HashMap<>();

    public void onLoadWorld(LevelAccessor world) {
        connections.put(world, new HashMap<>());
    }

    public void onUnloadWorld(LevelAccessor world) {
        connections.remove(world);
    }

    /** The links sharing the actor's frequency pair (created empty on first use). */
    public Set<IRedstoneLinkable> getNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        return networksIn(world).computeIfAbsent(actor.getNetworkKey(), key -> new LinkedHashSet<>());
    }

    public void addToNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        getNetworkOf(world, actor).add(actor);
        updateNetworkOf(world, actor);
    }

    public void removeFromNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(world, actor);
        network.remove(actor);
        if (network.isEmpty()) {
            networksIn(world).remove(actor.getNetworkKey());
            return;
        }
        updateNetworkOf(world, actor);
    }

    /** Every listener on the actor's network receives the strongest transmitted signal. */
    public void updateNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(world, actor);
        int power = 0;
        for (IRedstoneLinkable link : network) {
            if (!link.isListening()) {
                power = Math.max(power, link.getTransmittedStrength());
            }
        }
        for (IRedstoneLinkable link : network) {
            if (link.isListening()) {
                link.setReceivedStrength(power);
            }
        }
    }

    /** The level's networks; a level that was never loaded keeps none, so its map is a fresh empty one. */
    public Map<List<Frequency>, Set<IRedstoneLinkable>> networksIn(LevelAccessor world) {
        Map<List<Frequency>, Set<IRedstoneLinkable>> networks = connections.get(world);
        return networks != null ? networks : new HashMap<>();
    }
}
