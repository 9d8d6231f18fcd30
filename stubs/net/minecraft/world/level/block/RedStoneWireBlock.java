// Stand-in for Minecraft's net.minecraft.world.level.block.RedStoneWireBlock: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block;

public class RedStoneWireBlock extends Block {
}
