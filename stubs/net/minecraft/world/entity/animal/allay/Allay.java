// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.Allay: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Allay extends net.minecraft.world.entity.Mob {
    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }
}
