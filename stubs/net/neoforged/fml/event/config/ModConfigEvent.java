// Stand-in for NeoForge's net.neoforged.fml.event.config.ModConfigEvent: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.event.config;

public abstract class ModConfigEvent extends net.neoforged.bus.api.Event {
}
