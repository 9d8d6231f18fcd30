// Stand-in for Minecraft's net.minecraft.server.level.SimulationChunkTracker: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

public class SimulationChunkTracker {
}
