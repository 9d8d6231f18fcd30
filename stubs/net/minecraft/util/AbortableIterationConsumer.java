// Stand-in for Minecraft's net.minecraft.util.AbortableIterationConsumer: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util;

@FunctionalInterface public interface AbortableIterationConsumer<T> {
}
