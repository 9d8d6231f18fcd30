/*
 * Lets TrackingPass reach a tracked entity's fields and hold back its broadcasts. While
 * TrackingPass.collector() returns a collector, each of the three send methods adds its send to it
 * and cancels the broadcast. With no collector they run as normal. skein$sendNow later turns a
 * collected object back into the matching send.
 */
package com.elbenia.skein.mixin;

import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.TrackingPass;

import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * ChunkMap.TrackedEntity's tracking sends: while TrackingPass has a collector open, the sends are
 * collected instead of broadcast, and skein$sendNow replays a collected send later.
 */
@HookFor(Hooks.Feature.ENTITY_TRACKING)
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class TrackedEntityMixin implements TrackingPass.Tracked {

    @Shadow
    @Final
    ServerEntity serverEntity;

    @Shadow
    @Final
    Entity entity;

    @Shadow
    net.minecraft.core.SectionPos lastSectionPos;

    @Shadow
    public abstract void sendToTrackingPlayers(Packet<? super ClientGamePacketListener> packet);

    @Shadow
    public abstract void sendToTrackingPlayersAndSelf(Packet<? super ClientGamePacketListener> packet);

    @Shadow
    public abstract void sendToTrackingPlayersFiltered(Packet<? super ClientGamePacketListener> packet,
            Predicate<ServerPlayer> predicate);

    /**
     * Read-only views of the shadowed fields for TrackingPass.
     */
    @Override public Entity skein$entity() { return entity; }
    @Override public ServerEntity skein$serverEntity() { return serverEntity; }
    @Override public SectionPos skein$lastSectionPos() { return lastSectionPos; }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void skein$sendNow(Object collected) {
        // The records are checked first and anything else is cast as a bare packet. Each replay
        // calls a method whose head is injected below, so if a collector is still open the send is
        // collected again rather than broadcast.
        if (collected instanceof AndSelf send) sendToTrackingPlayersAndSelf(send.packet());
        else if (collected instanceof Filtered send) sendToTrackingPlayersFiltered(send.packet(), send.filter());
        else sendToTrackingPlayers((Packet) collected);
    }

    // plain sends are collected as the bare packet; the and-self and filtered sends are wrapped
    // in the records below so skein$sendNow can replay them
    @Inject(method = "sendToTrackingPlayers", at = @At("HEAD"), cancellable = true)
    private void skein$collect(Packet<? super ClientGamePacketListener> packet, CallbackInfo ci) {
        var collector = TrackingPass.collector();
        // Cancelling at the head stops the broadcast, so the packet goes only to the collector.
        if (collector != null) { collector.add(packet); ci.cancel(); }
    }

    /**
     * Private, so only this class's collect methods create these wrappers, which keeps the
     * instanceof tests in skein$sendNow matched to what was collected.
     */
    private record AndSelf(Packet<? super ClientGamePacketListener> packet) {}

    private record Filtered(Packet<? super ClientGamePacketListener> packet, Predicate<ServerPlayer> filter) {}

    @Inject(method = "sendToTrackingPlayersAndSelf", at = @At("HEAD"), cancellable = true)
    private void skein$collectAndSelf(Packet<? super ClientGamePacketListener> packet, CallbackInfo ci) {
        var collector = TrackingPass.collector();
        // The wrapper records that the entity itself also receives the packet when it is replayed.
        if (collector != null) { collector.add(new AndSelf(packet)); ci.cancel(); }
    }

    @Inject(method = "sendToTrackingPlayersFiltered", at = @At("HEAD"), cancellable = true)
    private void skein$collectFiltered(Packet<? super ClientGamePacketListener> packet,
            Predicate<ServerPlayer> filter, CallbackInfo ci) {
        var collector = TrackingPass.collector();
        // The filter is stored, not applied, so it is tested against the tracking players at
        // replay time.
        if (collector != null) { collector.add(new Filtered(packet, filter)); ci.cancel(); }
    }
}
