// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.stats;

public class ServerStatsCounter {
}
