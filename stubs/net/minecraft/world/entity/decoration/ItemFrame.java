// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A frame hung on a wall; it does not move. */
public class ItemFrame extends Entity {
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }
}
