// Stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A hit on an entity. */
public class EntityHitResult extends HitResult {
    public EntityHitResult(Entity entity) {
        super(entity.position());
    }
}
