// Stand-in for Minecraft's net.minecraft.world.ticks.ScheduledTick: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.ticks;

public record ScheduledTick<T>(T type, net.minecraft.core.BlockPos pos, long triggerTick, long subTickOrder) {
}
