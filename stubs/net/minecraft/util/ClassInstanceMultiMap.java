// Stand-in for Minecraft's net.minecraft.util.ClassInstanceMultiMap: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util;

public class ClassInstanceMultiMap<T> extends java.util.AbstractCollection<T> {
}
