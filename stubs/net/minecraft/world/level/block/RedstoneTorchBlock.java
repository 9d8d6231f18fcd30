// Stand-in for Minecraft's net.minecraft.world.level.block.RedstoneTorchBlock: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block;

public class RedstoneTorchBlock extends Block {
}
