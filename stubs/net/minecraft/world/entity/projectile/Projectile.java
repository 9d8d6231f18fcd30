// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** Something thrown or shot: it flies by its motion and hits the nearest entity in its way, or the ground. */
public class Projectile extends Entity {
    private Entity owner;

    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    @Override
    protected void restoreFrom(Entity old) {
        super.restoreFrom(old);
        if (old instanceof Projectile projectile) this.owner = projectile.owner;
    }

    protected double getGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        setDeltaMovement(getDeltaMovement().add(0.0, -getGravity(), 0.0));
        Entity target = null;
        for (Entity entity : level().getEntities(this, getBoundingBox().expandTowards(getDeltaMovement()), this::canHitEntity)) {
            if (target == null || entity.distanceToSqr(getX(), getY(), getZ()) < target.distanceToSqr(getX(), getY(), getZ())) target = entity;
        }
        if (target != null) {
            onHit(new EntityHitResult(target));
            return;
        }
        super.tick();
        if (!isRemoved() && onGround()) onHit(new BlockHitResult(position(), new BlockPos(getBlockX(), getBlockY() - 1, getBlockZ())));
    }

    /** Projectiles fly through each other and past their owner. */
    protected boolean canHitEntity(Entity target) {
        return target.isAlive() && target != owner && !(target instanceof Projectile);
    }

    /** What happens on a hit; by default the projectile is used up. */
    protected void onHit(HitResult result) {
        discard();
    }
}
