// Stand-in for Minecraft's net.minecraft.core.Holder: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    /** Whether the value is a member of the tag. */
    default boolean is(net.minecraft.tags.TagKey<T> tag) {
        return tag.contains(value());
    }

    /** A holder around a value that needs no registry. */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }
}
