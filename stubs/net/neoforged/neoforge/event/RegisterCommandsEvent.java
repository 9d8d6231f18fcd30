// Stand-in for NeoForge's net.neoforged.neoforge.event.RegisterCommandsEvent: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent extends net.neoforged.bus.api.Event {
}
