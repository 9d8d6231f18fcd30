// Stand-in for Minecraft's net.minecraft.world.entity.animal.dolphin.Dolphin: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.animal.dolphin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A dolphin; one that was fed a fish leads the player to treasure. */
public class Dolphin extends net.minecraft.world.entity.Mob {
    private boolean gotFish;

    public Dolphin(EntityType<? extends Dolphin> type, Level level) {
        super(type, level);
    }

    public boolean gotFish() {
        return gotFish;
    }

    public void setGotFish(boolean gotFish) {
        this.gotFish = gotFish;
    }

    @Override
    protected void restoreFrom(net.minecraft.world.entity.Entity old) {
        super.restoreFrom(old);
        if (old instanceof Dolphin dolphin) this.gotFish = dolphin.gotFish;
    }
}
