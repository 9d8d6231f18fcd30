// Stand-in for NeoForge's net.neoforged.neoforge.entity.PartEntity: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** One part of a multipart entity, with its own box. */
public class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(EntityType<?> type, T parent) {
        super(type, parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
