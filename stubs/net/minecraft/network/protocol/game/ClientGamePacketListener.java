// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.network.protocol.game;

/** The client side of the game protocol. */
public interface ClientGamePacketListener {
}
