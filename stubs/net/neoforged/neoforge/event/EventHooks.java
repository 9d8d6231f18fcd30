// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.event;

public class EventHooks {
}
