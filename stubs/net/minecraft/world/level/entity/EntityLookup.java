// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityLookup: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.util.AbortableIterationConsumer;

/** The entities of a level by id, in insertion order. */
public class EntityLookup<T extends EntityAccess> {
    private final Int2ObjectMap<T> byId = new Int2ObjectLinkedOpenHashMap<>();

    public void add(T entity) {
        byId.put(entity.getId(), entity);
    }

    public void remove(T entity) {
        byId.remove(entity.getId());
    }

    public T getEntity(int id) {
        return byId.get(id);
    }

    public Iterable<T> getAllEntities() {
        return byId.values();
    }

    public int count() {
        return byId.size();
    }

    /** Visits each entity the test accepts, until the consumer aborts. */
    public <U extends T> void getEntities(EntityTypeTest<T, U> test, AbortableIterationConsumer<U> consumer) {
        for (T entity : byId.values()) {
            U cast = test.tryCast(entity);
            if (cast != null && consumer.accept(cast).shouldAbort()) return;
        }
    }
}
