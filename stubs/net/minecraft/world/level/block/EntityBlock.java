// Stand-in for Minecraft's net.minecraft.world.level.block.EntityBlock: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.gameevent.GameEventListener;

/** A block that carries a block entity. */
public interface EntityBlock {
    /** The block entity's game-event listener: the block entity itself when it is one, else none. */
    default <T extends BlockEntity> GameEventListener getListener(ServerLevel level, T blockEntity) {
        return blockEntity instanceof GameEventListener listener ? listener : null;
    }
}
