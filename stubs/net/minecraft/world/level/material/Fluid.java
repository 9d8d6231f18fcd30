// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/** A kind of fluid. The defaults do nothing; a reacting fluid overrides them. */
public class Fluid {
    private final FluidState defaultFluidState = new FluidState(this);

    public final FluidState defaultFluidState() {
        return this.defaultFluidState;
    }

    protected boolean isRandomlyTicking() {
        return false;
    }

    protected void randomTick(ServerLevel level, BlockPos pos, FluidState state, RandomSource random) {
    }

    protected boolean isEmpty() {
        return false;
    }

    protected float getExplosionResistance() {
        return 0.0F;
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
