// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A creeper, with the radius of its blast; a powered one blasts twice as far. */
public class Creeper extends net.minecraft.world.entity.Mob {
    private int explosionRadius = 3;
    private boolean powered;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    @Override
    protected void restoreFrom(net.minecraft.world.entity.Entity old) {
        super.restoreFrom(old);
        if (old instanceof Creeper creeper) {
            this.powered = creeper.powered;
            this.explosionRadius = creeper.explosionRadius;
        }
    }
}
