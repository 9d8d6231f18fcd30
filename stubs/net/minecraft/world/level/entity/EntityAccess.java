// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityAccess: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** What the entity storage needs of an entity. */
public interface EntityAccess {
    int getId();

    BlockPos blockPosition();

    AABB getBoundingBox();

    void setLevelCallback(EntityInLevelCallback callback);
}
