// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.gameevent;

public record GameEvent(int notificationRadius) {
}
