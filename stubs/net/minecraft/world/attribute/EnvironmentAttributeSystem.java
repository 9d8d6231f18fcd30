// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeSystem: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.attribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** A level's environment attribute values, computed once per tick and cached. */
public class EnvironmentAttributeSystem {
    private final Map<Object, Object> tickCache = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <V> V getValue(Object attribute, Supplier<V> compute) {
        return (V) this.tickCache.computeIfAbsent(attribute, key -> compute.get());
    }

    public void invalidateTickCache() {
        this.tickCache.clear();
    }
}
