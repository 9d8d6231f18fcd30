// Stand-in for Minecraft's net.minecraft.world.entity.Mob: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A living entity that can be spawned naturally and may despawn unless persistent. */
public class Mob extends LivingEntity {
    private boolean persistenceRequired;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level, Map.of(Attributes.FOLLOW_RANGE, 16.0));
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    @Override
    protected void restoreFrom(Entity old) {
        super.restoreFrom(old);
        if (old instanceof Mob mob) this.persistenceRequired = mob.persistenceRequired;
    }

    /** Whether this kind of mob never despawns on its own; none does here. */
    public boolean requiresCustomPersistence() {
        return false;
    }

    public int getMaxSpawnClusterSize() {
        return 4;
    }

    public boolean isMaxGroupSizeReached(int size) {
        return size >= getMaxSpawnClusterSize();
    }
}
