// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelEntityGetterAdapter: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.entity;

import java.util.function.Consumer;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.phys.AABB;

/** A getter over a lookup; area queries walk every entity and test its box. */
public class LevelEntityGetterAdapter<T extends EntityAccess> implements LevelEntityGetter<T> {
    private final EntityLookup<T> visibleEntities;

    public LevelEntityGetterAdapter(EntityLookup<T> visibleEntities) {
        this.visibleEntities = visibleEntities;
    }

    @Override
    public T get(int id) {
        return visibleEntities.getEntity(id);
    }

    @Override
    public Iterable<T> getAll() {
        return visibleEntities.getAllEntities();
    }

    @Override
    public <U extends T> void get(EntityTypeTest<T, U> test, AbortableIterationConsumer<U> consumer) {
        visibleEntities.getEntities(test, consumer);
    }

    @Override
    public void get(AABB area, Consumer<T> consumer) {
        AbortableIterationConsumer<T> each = AbortableIterationConsumer.forConsumer(consumer);
        for (T entity : visibleEntities.getAllEntities()) {
            if (entity.getBoundingBox().intersects(area) && each.accept(entity).shouldAbort()) return;
        }
    }
}
