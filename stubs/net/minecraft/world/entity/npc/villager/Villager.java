// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A villager: a trade can mark it to level up, which it does on its next tick. */
public class Villager extends AbstractVillager {
    private static final int MAX_LEVEL = 5;

    private VillagerData villagerData = new VillagerData(1);
    private boolean increaseProfessionLevelOnUpdate;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    /** Marks the villager to rise one level on its next tick. */
    public void rewardTrade() {
        if (villagerData.level() < MAX_LEVEL) increaseProfessionLevelOnUpdate = true;
    }

    @Override
    protected void restoreFrom(net.minecraft.world.entity.Entity old) {
        super.restoreFrom(old);
        if (old instanceof Villager villager) {
            this.villagerData = villager.villagerData;
            this.increaseProfessionLevelOnUpdate = villager.increaseProfessionLevelOnUpdate;
        }
    }

    @Override
    public void tick() {
        if (increaseProfessionLevelOnUpdate) {
            increaseProfessionLevelOnUpdate = false;
            villagerData = villagerData.withLevel(Math.min(MAX_LEVEL, villagerData.level() + 1));
            // New trades come with the new level.
            if (offers != null) updateTrades();
        }
        super.tick();
    }

    /** One trade per level. */
    @Override
    protected void updateTrades() {
        while (offers.size() < villagerData.level()) offers.add(new ItemStack("emerald", offers.size() + 1));
    }
}
