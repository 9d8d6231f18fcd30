// Stand-in for Minecraft's net.minecraft.util.profiling.InactiveProfiler: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util.profiling;

/** The profiler in use when none is recording. */
public class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();
}
