// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.network.protocol;

/** A message for a listener of type T. */
public interface Packet<T> {
}
