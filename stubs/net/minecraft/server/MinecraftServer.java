// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server;

public class MinecraftServer {
}
