// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of game event and how far it carries. */
public record GameEvent(int notificationRadius) {
    /** Who caused an event and the block state it concerns; either may be null. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
    }
}
