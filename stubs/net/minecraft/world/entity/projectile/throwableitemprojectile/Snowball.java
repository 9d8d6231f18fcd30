// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Snowball extends net.minecraft.world.entity.projectile.Projectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }
}
