// Stand-in for Minecraft's net.minecraft.world.level.portal.TeleportTransition: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.portal;

public record TeleportTransition(net.minecraft.server.level.ServerLevel newLevel, net.minecraft.world.phys.Vec3 position) {
}
