// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;

/** A creeper, with the radius of its blast; a powered one blasts twice as far. Once ignited it blows up 30 ticks later. */
public class Creeper extends net.minecraft.world.entity.Mob {
    private int explosionRadius = 3;
    private boolean powered;
    private int swell = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    public void ignite() {
        swell = 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (swell >= 0 && ++swell >= 30 && !isRemoved() && level() instanceof ServerLevel serverLevel) {
            discard();
            new ServerExplosion(serverLevel, this, null, position(), isPowered() ? explosionRadius * 2.0F : explosionRadius).explode();
        }
    }

    @Override
    protected void restoreFrom(net.minecraft.world.entity.Entity old) {
        super.restoreFrom(old);
        if (old instanceof Creeper creeper) {
            this.powered = creeper.powered;
            this.explosionRadius = creeper.explosionRadius;
            this.swell = creeper.swell;
        }
    }
}
