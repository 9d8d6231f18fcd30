// Stand-in for Minecraft's net.minecraft.world.entity.item.PrimedTnt: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/** Lit TNT: it falls, counts its fuse down, and explodes when the fuse runs out. */
public class PrimedTnt extends Entity {
    private static final int DEFAULT_FUSE = 80;

    private float explosionPower = 4.0f;
    private int fuse = DEFAULT_FUSE;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z) {
        this(EntityType.TNT, level);
        setPos(x, y, z);
    }

    public void setFuse(int fuse) {
        this.fuse = fuse;
    }

    public int getFuse() {
        return fuse;
    }

    @Override
    public void tick() {
        if (!onGround()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        else if (getDeltaMovement().y < 0) setDeltaMovement(getDeltaMovement().multiply(0.98, 0.0, 0.98));
        super.tick();
        int left = getFuse() - 1;
        setFuse(left);
        if (left <= 0) explode();
    }

    /** The TNT is used up and blows up where it is, with itself as the source. */
    protected void explode() {
        discard();
        if (level() instanceof ServerLevel serverLevel) {
            new ServerExplosion(serverLevel, this, null, new Vec3(getX(), getY() + getBbHeight() / 16.0, getZ()), explosionPower).explode();
        }
    }

    @Override
    protected void restoreFrom(Entity old) {
        super.restoreFrom(old);
        if (old instanceof PrimedTnt tnt) {
            this.fuse = tnt.fuse;
            this.explosionPower = tnt.explosionPower;
        }
    }

    @Override
    public Entity changeDimension(TeleportTransition transition) {
        return super.changeDimension(transition);
    }
}
