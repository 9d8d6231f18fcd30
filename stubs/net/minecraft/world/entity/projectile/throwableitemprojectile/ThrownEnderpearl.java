// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * A thrown pearl: while it flies it keeps its thrower's pearl ticket fresh; where it lands it brings
 * the thrower.
 */
public class ThrownEnderpearl extends net.minecraft.world.entity.projectile.Projectile {
    private long ticketTimer;

    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    @Override
    protected void onHit(HitResult result) {
        Entity owner = getOwner();
        if (owner != null && !owner.isRemoved() && level() instanceof ServerLevel target) {
            owner.teleportTo(target, getX(), getY(), getZ(), Set.of(), owner.getYRot(), owner.getXRot(), false);
        }
        discard();
    }

    @Override
    public void tick() {
        if (getOwner() instanceof ServerPlayer player && !player.isRemoved()) {
            ticketTimer = player.registerAndUpdateEnderPearlTicket(this);
        } else {
            ticketTimer = 0;
        }
        super.tick();
    }

    /** Ticks the thrower's pearl ticket has left, as of the last renewal. */
    public long ticketTimer() {
        return ticketTimer;
    }
}
