// Stand-in for Minecraft's net.minecraft.world.ticks.LevelTicks: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.ticks;

public class LevelTicks<T> {
}
