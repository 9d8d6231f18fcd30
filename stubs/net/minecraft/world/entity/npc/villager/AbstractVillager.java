// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.AbstractVillager: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;

/** A trader; its offers are made the first time they are asked for. */
public class AbstractVillager extends net.minecraft.world.entity.Mob {
    protected MerchantOffers offers;

    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    @Override
    protected void restoreFrom(Entity old) {
        super.restoreFrom(old);
        if (old instanceof AbstractVillager trader && trader.offers != null) {
            this.offers = new MerchantOffers();
            this.offers.addAll(trader.offers);
        }
    }

    /** Fills {@link #offers}; a plain trader has none. */
    protected void updateTrades() {
    }

    @Override
    public Entity changeDimension(TeleportTransition transition) {
        return super.changeDimension(transition);
    }
}
