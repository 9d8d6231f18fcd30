// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
