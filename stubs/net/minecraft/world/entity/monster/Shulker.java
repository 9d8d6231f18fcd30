// Stand-in for Minecraft's net.minecraft.world.entity.monster.Shulker: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A shulker: it sits still, and other entities collide with it as with a block. */
public class Shulker extends Entity {
    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return isAlive();
    }
}
