// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.decoration;

public class ItemFrame extends net.minecraft.world.entity.Entity {
}
