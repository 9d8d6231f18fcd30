// Stand-in for Minecraft's net.minecraft.tags.EntityTypeTags: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public final class EntityTypeTags {
    /** Projectiles that another projectile of their own kind can hit and turn. */
    public static final TagKey<EntityType<?>> REDIRECTABLE_PROJECTILE = TagKey.create(Identifier.tryParse("minecraft:redirectable_projectile"));

    private EntityTypeTags() {
    }
}
