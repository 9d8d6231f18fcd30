// Stand-in for Minecraft's net.minecraft.tags.TagKey: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.tags;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * A named tag. Its members are bound when tags load; until then it holds nothing. Tags are equal by
 * name.
 */
public final class TagKey<T> {
    private final Identifier location;
    private final Set<Object> members = ConcurrentHashMap.newKeySet();

    private TagKey(Identifier location) {
        this.location = location;
    }

    public static <T> TagKey<T> create(Identifier location) {
        return new TagKey<>(location);
    }

    public Identifier location() {
        return location;
    }

    /** Replaces the members with the given values. */
    public void bind(Collection<? extends T> values) {
        members.clear();
        members.addAll(values);
    }

    public boolean contains(T value) {
        return members.contains(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagKey<?> other && other.location.equals(location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return "#" + location;
    }
}
