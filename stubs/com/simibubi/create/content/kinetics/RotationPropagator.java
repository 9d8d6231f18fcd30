// Stand-in for Create's com.simibubi.create.content.kinetics.RotationPropagator: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** Hands speed and network from block to block as kinetic blocks are placed and removed. */
public class RotationPropagator {

    /**
     * A placed block takes the speed and network of the first neighbour that has a network; a
     * source with no such neighbour starts a network named after its position.
     */
    public static void handleAdded(Level level, BlockPos pos, KineticBlockEntity added) {
        for (Direction direction : Direction.values()) {
            if (level.getBlockEntity(pos.relative(direction)) instanceof KineticBlockEntity neighbour
                    && neighbour.network != null) {
                added.network = neighbour.network;
                added.setSpeed(neighbour.getSpeed());
                return;
            }
        }
        if (added.isSource()) {
            added.network = pos.asLong();
        }
    }

    /** A removed block stops and leaves its network. */
    public static void handleRemoved(Level level, BlockPos pos, KineticBlockEntity removed) {
        removed.network = null;
        removed.setSpeed(0);
    }
}
