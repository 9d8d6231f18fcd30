// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
}
