// Stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;

/**
 * A level's entities: looked up by id and filed by section. Each entity gets a {@link Callback} that
 * refiles it when it moves and takes it out when it is removed, telling the level.
 */
public class PersistentEntitySectionManager<T extends EntityAccess> {
    private final EntityLookup<T> visibleEntityStorage = new EntityLookup<>();
    private final LevelEntityGetter<T> entityGetter = new LevelEntityGetterAdapter<>(visibleEntityStorage);
    private final Long2ObjectMap<List<T>> sections = new Long2ObjectOpenHashMap<>();
    /** Told of each entity taken out, so its level stops ticking and tracking it. */
    private final Consumer<T> onRemoved;

    public PersistentEntitySectionManager(Consumer<T> onRemoved) {
        this.onRemoved = onRemoved;
    }

    /** Adds the entity unless one with its id is already here. */
    public boolean addNewEntity(T entity) {
        if (visibleEntityStorage.getEntity(entity.getId()) != null) return false;
        long key = SectionPos.asLong(entity.blockPosition());
        sections.computeIfAbsent(key, k -> new ArrayList<>()).add(entity);
        visibleEntityStorage.add(entity);
        entity.setLevelCallback(new Callback(entity, key));
        return true;
    }

    public LevelEntityGetter<T> getEntityGetter() {
        return entityGetter;
    }

    public int count() {
        return visibleEntityStorage.count();
    }

    /** The entities filed under a section key, or an empty list. */
    public List<T> getEntitiesInSection(long sectionKey) {
        List<T> list = sections.get(sectionKey);
        return list == null ? List.of() : List.copyOf(list);
    }

    private void unfile(T entity, long key) {
        List<T> list = sections.get(key);
        if (list == null) return;
        list.remove(entity);
        if (list.isEmpty()) sections.remove(key);
    }

    class Callback implements EntityInLevelCallback {
        private final T entity;
        private long currentSectionKey;

        Callback(T entity, long currentSectionKey) {
            this.entity = entity;
            this.currentSectionKey = currentSectionKey;
        }

        @Override
        public void onMove() {
            long key = SectionPos.asLong(this.entity.blockPosition());
            if (key == this.currentSectionKey) return;
            unfile(this.entity, this.currentSectionKey);
            sections.computeIfAbsent(key, k -> new ArrayList<>()).add(this.entity);
            this.currentSectionKey = key;
        }

        @Override
        public void onRemove(Entity.RemovalReason reason) {
            unfile(this.entity, this.currentSectionKey);
            visibleEntityStorage.remove(this.entity);
            this.entity.setLevelCallback(EntityInLevelCallback.NULL);
            onRemoved.accept(this.entity);
        }
    }
}
