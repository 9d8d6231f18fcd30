// Stand-in for Minecraft's net.minecraft.util.profiling.InactiveProfiler: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util.profiling;

public class InactiveProfiler implements ProfilerFiller {
}
