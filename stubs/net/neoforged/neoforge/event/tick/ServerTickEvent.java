// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;

/** Pre is posted before a server tick, Post after it. */
public abstract class ServerTickEvent extends net.neoforged.bus.api.Event {
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public static class Pre extends ServerTickEvent {
        public Pre(MinecraftServer server) {
            super(server);
        }
    }

    public static class Post extends ServerTickEvent {
        public Post(MinecraftServer server) {
            super(server);
        }
    }
}
