// Stand-in for Minecraft's net.minecraft.world.level.block.Block: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour {
}
