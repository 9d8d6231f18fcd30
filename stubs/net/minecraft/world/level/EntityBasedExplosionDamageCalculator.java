// Stand-in for Minecraft's net.minecraft.world.level.EntityBasedExplosionDamageCalculator: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/** The calculator for an explosion caused by an entity (TNT, creeper); it keeps that entity. */
public class EntityBasedExplosionDamageCalculator extends ExplosionDamageCalculator {
    private final Entity source;

    public EntityBasedExplosionDamageCalculator(Entity source) {
        this.source = source;
    }

    public Entity source() {
        return this.source;
    }
}
