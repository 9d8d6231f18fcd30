// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
