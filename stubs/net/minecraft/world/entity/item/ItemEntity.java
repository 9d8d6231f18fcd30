// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;

/** A dropped stack: it falls, ages, and despawns after five minutes. */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    @Override
    public void tick() {
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (!onGround()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        else if (getDeltaMovement().y < 0) setDeltaMovement(getDeltaMovement().multiply(0.98, 0.0, 0.98));
        super.tick();
        // Age always counts up here, whereas Minecraft leaves an age of -32768 unchanged so that
        // item never despawns.
        if (++age >= LIFETIME || item.isEmpty()) discard();
    }

    @Override
    protected void restoreFrom(Entity old) {
        super.restoreFrom(old);
        if (old instanceof ItemEntity item) {
            this.item = item.item.copy();
            this.age = item.age;
            this.pickupDelay = item.pickupDelay;
        }
    }

    /** Whether this item may take part in a merge with a like stack. */
    private boolean isMergable() {
        // Unlike Minecraft, this check ignores age, including -32768 and ages past the lifetime.
        return isAlive() && pickupDelay != INFINITE_PICKUP_DELAY && item.getCount() < item.getMaxStackSize();
    }

    @Override
    public Entity changeDimension(TeleportTransition transition) {
        return super.changeDimension(transition);
    }
}
