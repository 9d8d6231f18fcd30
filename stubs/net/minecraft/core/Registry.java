// Stand-in for Minecraft's net.minecraft.core.Registry: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface Registry<T> extends Iterable<T> {
    /** The value registered under the id, or null. */
    T getValue(Identifier id);

    boolean containsKey(Identifier id);

    /** The id a value is registered under, or null. */
    Identifier getKey(T value);

    default Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }
}
