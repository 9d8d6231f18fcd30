// Stand-in for Minecraft's net.minecraft.world.level.block.entity.TickingBlockEntity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

/** What the level ticks for a block entity each tick. */
public interface TickingBlockEntity {
    void tick();

    boolean isRemoved();

    BlockPos getPos();
}
