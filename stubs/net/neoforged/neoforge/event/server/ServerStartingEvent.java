// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartingEvent: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends net.neoforged.bus.api.Event {
    private final MinecraftServer server;

    public ServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
