// Stand-in for NeoForge's net.neoforged.fml.event.config.ModConfigEvent: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.event.config;

/** Posted on the mod's bus: Loading once the config file is first read, Reloading after it changed on disk. */
public abstract class ModConfigEvent extends net.neoforged.bus.api.Event {
    public static class Loading extends ModConfigEvent {
    }

    public static class Reloading extends ModConfigEvent {
    }
}
