// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/** An entity's position and motion, as sent to clients. */
public record ClientboundEntityPositionSyncPacket(int id, Vec3 position, Vec3 deltaMovement) implements Packet<ClientGamePacketListener> {
}
