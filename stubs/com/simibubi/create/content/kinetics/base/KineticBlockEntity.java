// Stand-in for Create's com.simibubi.create.content.kinetics.base.KineticBlockEntity: not the real class; only the members Skein uses, with plain bodies.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A rotating block. Skein's Create mixins pass it through as {@code @Coerce Object}; the fields
 * below are what the stand-in network and propagators read and write.
 */
public class KineticBlockEntity extends BlockEntity {
    /** The id of the network this block belongs to, or null when it has none. */
    public Long network;
    /** Stress capacity this block adds per unit of speed (generators only). */
    public float capacity;
    /** Stress this block applies per unit of speed. */
    public float stress;
    protected float speed;
    /** What the network last reported: its capacity, its stress and its size. */
    protected float networkCapacity;
    protected float networkStress;
    protected int networkSize;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Whether this block drives its network. */
    public boolean isSource() {
        return capacity > 0;
    }

    /** Called by the network after its totals change. */
    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        this.networkCapacity = maxStress;
        this.networkStress = currentStress;
        this.networkSize = networkSize;
    }

    public boolean isOverStressed() {
        return networkStress > networkCapacity;
    }
}
