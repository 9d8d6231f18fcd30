// Stand-in for Minecraft's net.minecraft.world.entity.item.PrimedTnt: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.item;

public class PrimedTnt extends net.minecraft.world.entity.Entity {
}
