// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent extends net.neoforged.bus.api.Event {
}
