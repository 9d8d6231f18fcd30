// Stand-in for Create's com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.redstone.link;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;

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
}
