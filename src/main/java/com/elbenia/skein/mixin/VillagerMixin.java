package com.elbenia.skein.mixin;

import com.elbenia.skein.core.SkeinVillager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Tells whether a villager's next update raises its profession level: the level-up flag is set,
 * or its offers are not built yet while it is at level 2 or above.
 */
@Mixin(Villager.class)
public abstract class VillagerMixin extends AbstractVillager implements SkeinVillager {

    /**
     * Present only to satisfy the superclass constructor.
     */
    protected VillagerMixin(EntityType<? extends AbstractVillager> entityType, Level level) {
        super(entityType, level);
    }

    @Shadow
    private boolean increaseProfessionLevelOnUpdate;

    @Override
    public boolean skein$levelsUpThisTick() {
        // At level 1, null offers alone do not count as a level-up. The flag or a level of 2 or
        // higher is needed.
        return increaseProfessionLevelOnUpdate
                || (this.offers == null && ((Villager) (Object) this).getVillagerData().level() >= 2);
    }
}
