// Stand-in for Minecraft's net.minecraft.world.clock.ServerClockManager: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.clock;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;

/** The server's world clock; moving it makes every level recompute its environment attributes. */
public class ServerClockManager {
    private final MinecraftServer server;
    private volatile long time;

    public ServerClockManager(MinecraftServer server) {
        this.server = server;
    }

    public long getTime() {
        return this.time;
    }

    public void tick() {
        this.time++;
    }

    /** Moves the clock by delta ticks. */
    public void modifyClock(long delta) {
        this.time += delta;
        for (ServerLevel level : this.server.getAllLevels()) {
            EnvironmentAttributeSystem system = level.environmentAttributes();
            system.invalidateTickCache();
        }
    }
}
