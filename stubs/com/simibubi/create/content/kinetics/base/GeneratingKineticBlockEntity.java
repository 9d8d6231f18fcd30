// Stand-in for Create's com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A block that drives rotation (a motor, a water wheel). */
public class GeneratingKineticBlockEntity extends KineticBlockEntity {
    /** The speed this generator drives, as its owner set it. */
    public float generatedSpeed;

    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean isSource() {
        return true;
    }

    /** Takes on the generated speed; a generator that stops leaves its network. */
    public void updateGeneratedRotation() {
        if (generatedSpeed == speed) {
            return;
        }
        speed = generatedSpeed;
        if (speed == 0) {
            network = null;
        } else if (network == null) {
            network = getBlockPos().asLong();
        }
    }
}
