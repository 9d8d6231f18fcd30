// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.event.tick;

public abstract class ServerTickEvent extends net.neoforged.bus.api.Event {
}
