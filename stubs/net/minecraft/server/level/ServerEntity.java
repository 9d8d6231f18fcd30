// Stand-in for Minecraft's net.minecraft.server.level.ServerEntity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Sends an entity's changes to the players tracking it: passengers, then position and motion; a
 * position that must be synced (after a teleport) goes to the entity itself too.
 */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final Consumer<Packet<? super ClientGamePacketListener>> broadcast;
    private final Consumer<Packet<? super ClientGamePacketListener>> broadcastAndSelf;
    private List<Entity> lastPassengers = List.of();
    private Vec3 lastSentPosition;
    private Vec3 lastSentMovement;

    public ServerEntity(ServerLevel level, Entity entity, Consumer<Packet<? super ClientGamePacketListener>> broadcast,
            Consumer<Packet<? super ClientGamePacketListener>> broadcastAndSelf) {
        this.level = level;
        this.entity = entity;
        this.broadcast = broadcast;
        this.broadcastAndSelf = broadcastAndSelf;
    }

    /**
     * Runs in full on every call and sends only passengers and a position sync; the game's
     * sendChanges works on the entity's update interval and also sends rotation, entity data and
     * attributes.
     */
    public void sendChanges() {
        List<Entity> passengers = entity.getPassengers();
        if (!passengers.equals(lastPassengers)) {
            int[] ids = new int[passengers.size()];
            for (int i = 0; i < ids.length; i++) ids[i] = passengers.get(i).getId();
            broadcast.accept(new ClientboundSetPassengersPacket(entity.getId(), ids));
            lastPassengers = passengers;
        }
        Vec3 position = entity.position();
        Vec3 movement = entity.getDeltaMovement();
        if (entity.needsSync || !position.equals(lastSentPosition) || !movement.equals(lastSentMovement)) {
            (entity.needsSync ? broadcastAndSelf : broadcast).accept(new ClientboundEntityPositionSyncPacket(entity.getId(), position, movement));
            lastSentPosition = position;
            lastSentMovement = movement;
            entity.needsSync = false;
        }
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
