// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetPassengersPacket: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The ids of a vehicle's passengers, as sent to clients. */
public record ClientboundSetPassengersPacket(int vehicle, int[] passengers) implements Packet<ClientGamePacketListener> {
}
