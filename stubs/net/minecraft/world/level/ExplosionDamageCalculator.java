// Stand-in for Minecraft's net.minecraft.world.level.ExplosionDamageCalculator: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/** Decides how much blocks resist an explosion, which break, and how much entities are hurt. */
public class ExplosionDamageCalculator {
    /** The larger of the block's and the fluid's resistance; none for air with no fluid. */
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level, BlockPos pos,
            BlockState state, FluidState fluid) {
        if (state.isAir() && fluid.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(Math.max(state.getBlock().getExplosionResistance(), fluid.getExplosionResistance()));
    }

    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        return true;
    }

    /**
     * Damage: four times the radius at the centre, falling off linearly to none at twice the radius,
     * scaled by how much of the entity the blast can see.
     */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        float reach = explosion.radius() * 2.0F;
        Vec3 centre = explosion.center();
        double closeness = 1.0 - Math.sqrt(entity.distanceToSqr(centre.x, centre.y, centre.z)) / reach;
        if (closeness <= 0.0) {
            return 0.0F;
        }
        return (float) (closeness * ServerExplosion.getSeenPercent(centre, entity) * 4.0 * explosion.radius());
    }
}
