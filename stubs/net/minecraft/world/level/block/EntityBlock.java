// Stand-in for Minecraft's net.minecraft.world.level.block.EntityBlock: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
