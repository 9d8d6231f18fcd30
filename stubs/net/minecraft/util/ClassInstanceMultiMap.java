// Stand-in for Minecraft's net.minecraft.util.ClassInstanceMultiMap: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Instances indexed by class: each class asked for gets its own list of the matching instances. */
public class ClassInstanceMultiMap<T> extends java.util.AbstractCollection<T> {
    private final Map<Class<?>, List> byClass = new HashMap<>();
    private final Class<T> baseClass;
    private final List<T> allInstances = new ArrayList<>();

    public ClassInstanceMultiMap(Class<T> baseClass) {
        this.baseClass = baseClass;
        this.byClass.put(baseClass, this.allInstances);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean add(T value) {
        boolean added = false;
        for (Map.Entry<Class<?>, List> entry : this.byClass.entrySet()) {
            if (entry.getKey().isInstance(value)) {
                added |= entry.getValue().add(value);
            }
        }
        return added;
    }

    @Override
    public boolean remove(Object value) {
        boolean removed = false;
        for (Map.Entry<Class<?>, List> entry : this.byClass.entrySet()) {
            if (entry.getKey().isInstance(value)) {
                removed |= entry.getValue().remove(value);
            }
        }
        return removed;
    }

    /** The instances of a subclass of the base class; the list is built on the first request. */
    @SuppressWarnings("unchecked")
    public <S> Collection<S> find(Class<S> type) {
        if (!this.baseClass.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Don't know how to search for " + type);
        }
        List<S> list = this.byClass.computeIfAbsent(type, k -> {
            List<T> matching = new ArrayList<>();
            for (T value : this.allInstances) {
                if (k.isInstance(value)) matching.add(value);
            }
            return matching;
        });
        return Collections.unmodifiableCollection(list);
    }

    @Override
    public Iterator<T> iterator() {
        return this.allInstances.isEmpty()
                ? Collections.emptyIterator()
                : Collections.unmodifiableList(this.allInstances).iterator();
    }

    @Override
    public int size() {
        return this.allInstances.size();
    }
}
