// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityInLevelCallback: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

/** How an entity tells its storage that it moved or left. */
public interface EntityInLevelCallback {
    /** The callback of an entity that is in no storage: it does nothing. */
    EntityInLevelCallback NULL = new EntityInLevelCallback() {
        @Override
        public void onMove() {
        }

        @Override
        public void onRemove(Entity.RemovalReason reason) {
        }
    };

    void onMove();

    void onRemove(Entity.RemovalReason reason);
}
