// Stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;

/** A falling block: it falls until it lands, then is gone. */
public class FallingBlockEntity extends Entity {
    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        super.tick();
        if (onGround()) discard();
    }

    @Override
    public Entity changeDimension(TeleportTransition transition) {
        return super.changeDimension(transition);
    }
}
