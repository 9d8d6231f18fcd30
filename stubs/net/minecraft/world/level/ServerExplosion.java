// Stand-in for Minecraft's net.minecraft.world.level.ServerExplosion: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * An explosion in a server level. Rays go out from the centre through each cell on the surface of a
 * 16x16x16 cube; each starts with 0.7 to 1.3 times the radius in power, spends 0.225 per 0.3-block
 * step plus the resistance of what it passes, and marks the blocks it still has power for. Nearby
 * entities are pushed away by how much of them the centre can see; the marked blocks become air.
 */
public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Vec3 center;
    private final float radius;
    private final ExplosionDamageCalculator damageCalculator;
    private final Entity source;

    public ServerExplosion(ServerLevel level, Entity source, ExplosionDamageCalculator damageCalculator, Vec3 center,
            float radius) {
        this.level = level;
        this.source = source;
        this.damageCalculator = damageCalculator != null ? damageCalculator
                : source != null ? new EntityBasedExplosionDamageCalculator(source) : new ExplosionDamageCalculator();
        this.center = center;
        this.radius = radius;
    }

    @Override
    public Vec3 center() {
        return this.center;
    }

    @Override
    public float radius() {
        return this.radius;
    }

    public Entity getDirectSourceEntity() {
        return this.source;
    }

    public void explode() {
        List<BlockPos> blocks = this.calculateExplodedPositions();
        this.hurtEntities(blocks);
        this.interactWithBlocks(blocks);
    }

    private List<BlockPos> calculateExplodedPositions() {
        Set<BlockPos> blocks = new HashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) {
                        continue;
                    }
                    double dx = i / 15.0F * 2.0F - 1.0F;
                    double dy = j / 15.0F * 2.0F - 1.0F;
                    double dz = k / 15.0F * 2.0F - 1.0F;
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= length;
                    dy /= length;
                    dz /= length;
                    float power = this.radius * (0.7F + this.level.getRandom().nextFloat() * 0.6F);
                    double x = this.center.x;
                    double y = this.center.y;
                    double z = this.center.z;
                    while (power > 0.0F) {
                        BlockPos pos = BlockPos.containing(x, y, z);
                        BlockState state = this.level.getBlockState(pos);
                        FluidState fluid = this.level.getFluidState(pos);
                        if (!this.level.isInWorldBounds(pos)) {
                            break;
                        }
                        Optional<Float> resistance =
                                this.damageCalculator.getBlockExplosionResistance(this, this.level, pos, state, fluid);
                        if (resistance.isPresent()) {
                            power -= (resistance.get() + 0.3F) * 0.3F;
                        }
                        if (power > 0.0F && this.damageCalculator.shouldBlockExplode(this, this.level, pos, state, power)) {
                            blocks.add(pos);
                        }
                        x += dx * 0.3F;
                        y += dy * 0.3F;
                        z += dz * 0.3F;
                        power -= 0.22500001F;
                    }
                }
            }
        }
        return new ObjectArrayList<>(blocks);
    }

    /** Hurts and pushes the entities within twice the radius away from the centre. */
    private void hurtEntities(List<BlockPos> blocks) {
        float reach = this.radius * 2.0F;
        AABB area = new AABB(this.center.x - reach - 1.0, this.center.y - reach - 1.0, this.center.z - reach - 1.0,
                this.center.x + reach + 1.0, this.center.y + reach + 1.0, this.center.z + reach + 1.0);
        List<Entity> entities = this.level.getEntities(this.source, area);
        EventHooks.onExplosionDetonate(this.level, this, entities, blocks);
        for (Entity entity : entities) {
            double dx = entity.getX() - this.center.x;
            double dy = entity.getY() - this.center.y;
            double dz = entity.getZ() - this.center.z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance == 0.0 || distance > reach) {
                continue;
            }
            if (entity instanceof LivingEntity living) {
                living.setHealth(living.getHealth() - this.damageCalculator.getEntityDamageAmount(this, entity));
            }
            float seen = ServerExplosion.getSeenPercent(this.center, entity);
            double push = (1.0 - distance / reach) * seen / distance;
            Vec3 motion = entity.getDeltaMovement();
            entity.setDeltaMovement(new Vec3(motion.x + dx * push, motion.y + dy * push, motion.z + dz * push));
        }
    }

    /** Turns the hit blocks to air, in shuffled order, and tells each block it was blown up. */
    private void interactWithBlocks(List<BlockPos> blocks) {
        Util.shuffle(blocks, this.level.getRandom());
        for (BlockPos pos : blocks) {
            BlockState state = this.level.getBlockState(pos);
            if (!state.isAir()) {
                this.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                state.getBlock().wasExploded(this.level, pos, this);
            }
        }
    }

    /**
     * The share of sample points on the entity's box (corners, edge and face middles, centre) that
     * have only air between them and the centre.
     */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        Level level = entity.level();
        int seen = 0;
        int total = 0;
        for (int ix = 0; ix <= 2; ix++) {
            for (int iy = 0; iy <= 2; iy++) {
                for (int iz = 0; iz <= 2; iz++) {
                    double x = box.minX + (box.maxX - box.minX) * ix / 2.0;
                    double y = box.minY + (box.maxY - box.minY) * iy / 2.0;
                    double z = box.minZ + (box.maxZ - box.minZ) * iz / 2.0;
                    if (clearLine(level, x, y, z, center)) {
                        seen++;
                    }
                    total++;
                }
            }
        }
        return (float) seen / total;
    }

    /** Whether every block on the straight line, sampled each quarter block, is air. */
    private static boolean clearLine(Level level, double x, double y, double z, Vec3 to) {
        double dx = to.x - x;
        double dy = to.y - y;
        double dz = to.z - z;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / 0.25);
        for (int s = 0; s < steps; s++) {
            double t = (double) s / steps;
            if (!level.getBlockState(BlockPos.containing(x + dx * t, y + dy * t, z + dz * t)).isAir()) {
                return false;
            }
        }
        return true;
    }
}
