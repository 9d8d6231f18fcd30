// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/** The fluid in a block; here each fluid has a single state. */
public class FluidState {
    private final Fluid type;

    public FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return this.type;
    }

    public boolean isEmpty() {
        return this.type.isEmpty();
    }

    public boolean isRandomlyTicking() {
        return this.type.isRandomlyTicking();
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        this.type.randomTick(level, pos, this, random);
    }

    public float getExplosionResistance() {
        return this.type.getExplosionResistance();
    }
}
