// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raider: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.raid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A raid member: it knows its raid and wave, and picks up items. */
public class Raider extends net.minecraft.world.entity.Mob {
    private Raid raid;
    private int wave;
    private ItemStack carried = ItemStack.EMPTY;

    public Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public Raid getCurrentRaid() {
        return raid;
    }

    public void setCurrentRaid(Raid raid) {
        this.raid = raid;
    }

    public int getWave() {
        return wave;
    }

    public void setWave(int wave) {
        this.wave = wave;
    }

    public ItemStack getCarried() {
        return carried;
    }

    /**
     * Takes the item's stack; a raider of a raid whose wave has no leader yet becomes the leader by
     * picking something up.
     */
    protected void pickUpItem(ServerLevel level, ItemEntity item) {
        if (item.isRemoved()) return;
        this.carried = item.getItem().copy();
        item.discard();
        Raid current = getCurrentRaid();
        if (current != null && current.getLeader(wave) == null) current.setLeader(wave, this);
    }
}
