// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.HitResult;

/** A fireball flying straight, with the power of the blast it makes. */
public class LargeFireball extends net.minecraft.world.entity.projectile.Projectile {
    private int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level, int explosionPower) {
        this(type, level);
        this.explosionPower = explosionPower;
    }

    @Override
    protected double getGravity() {
        return 0.0;
    }

    /** Blows up where it hit, as strong as its power. */
    @Override
    protected void onHit(HitResult result) {
        discard();
        if (level() instanceof ServerLevel serverLevel) {
            new ServerExplosion(serverLevel, this, null, position(), explosionPower).explode();
        }
    }

    @Override
    protected void restoreFrom(Entity old) {
        super.restoreFrom(old);
        if (old instanceof LargeFireball fireball) this.explosionPower = fireball.explosionPower;
    }
}
