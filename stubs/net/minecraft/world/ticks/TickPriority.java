// Stand-in for Minecraft's net.minecraft.world.ticks.TickPriority: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.ticks;

/** Order of scheduled ticks due in the same game tick: higher priorities run first. */
public enum TickPriority {
    EXTREMELY_HIGH,
    VERY_HIGH,
    HIGH,
    NORMAL,
    LOW,
    VERY_LOW,
    EXTREMELY_LOW
}
