// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

public interface BlockGetter extends LevelHeightAccessor {
}
