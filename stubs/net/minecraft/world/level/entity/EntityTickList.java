// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTickList: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.function.Consumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import net.minecraft.world.entity.Entity;

/** The entities a level ticks, in the order they were added. */
public class EntityTickList {
    private final Int2ObjectLinkedOpenHashMap<Entity> active = new Int2ObjectLinkedOpenHashMap<>();

    public void add(Entity entity) {
        active.put(entity.getId(), entity);
    }

    public void remove(Entity entity) {
        active.remove(entity.getId());
    }

    public boolean contains(Entity entity) {
        return active.containsKey(entity.getId());
    }

    public int size() {
        return active.size();
    }

    /** Visits a snapshot, so the action may add or remove entities. */
    public void forEach(Consumer<Entity> action) {
        for (Entity entity : new ArrayList<>(active.values())) action.accept(entity);
    }
}
