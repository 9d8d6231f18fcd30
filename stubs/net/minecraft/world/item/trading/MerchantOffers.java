// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffers: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import net.minecraft.world.item.ItemStack;

/** A merchant's trades: what it sells, in order. */
public class MerchantOffers extends ArrayList<ItemStack> {
}
