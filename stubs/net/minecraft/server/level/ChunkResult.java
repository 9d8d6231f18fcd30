// Stand-in for Minecraft's net.minecraft.server.level.ChunkResult: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

public interface ChunkResult<T> {
}
