// Stand-in for Minecraft's net.minecraft.world.clock.ServerClockManager: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.clock;

public class ServerClockManager {
}
