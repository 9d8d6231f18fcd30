// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.core;

/** Passed to Level's constructor; Skein only names the type. */
public interface RegistryAccess {
}
