// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server;

public class PlayerAdvancements {
}
