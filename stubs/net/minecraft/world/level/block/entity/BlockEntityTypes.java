// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityTypes: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class BlockEntityTypes {
}
