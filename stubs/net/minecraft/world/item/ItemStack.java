// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.item;

public final class ItemStack {
}
