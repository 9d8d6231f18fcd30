// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.Packet;

import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;

/** A player on the server; it keeps track of the ender pearls it has in flight. */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private final Set<ThrownEnderpearl> enderPearls = new LinkedHashSet<>();
    /** The packets this player's client was sent: how many, and a digest of them in order. */
    public long packetsReceived;
    public long receivedDigest;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Remembers the pearl as one of this player's and answers the ticket time it renews to. */
    public long registerAndUpdateEnderPearlTicket(ThrownEnderpearl pearl) {
        enderPearls.removeIf(ThrownEnderpearl::isRemoved);
        enderPearls.add(pearl);
        return TicketType.ENDER_PEARL.timeout();
    }

    public void receive(Packet<?> packet) {
        packetsReceived++;
        receivedDigest = receivedDigest * 31 + packet.hashCode();
    }

    public Set<ThrownEnderpearl> getEnderPearls() {
        return Set.copyOf(enderPearls);
    }
}
