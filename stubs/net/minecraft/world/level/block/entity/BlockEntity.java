// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
