// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelEntityGetter: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.entity;

import java.util.function.Consumer;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.phys.AABB;

/** Read access to a level's entities. */
public interface LevelEntityGetter<T extends EntityAccess> {
    T get(int id);

    Iterable<T> getAll();

    <U extends T> void get(EntityTypeTest<T, U> test, AbortableIterationConsumer<U> consumer);

    /** Hands every entity whose box meets the area to the consumer. */
    void get(AABB area, Consumer<T> consumer);
}
