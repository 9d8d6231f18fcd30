// Stand-in for Minecraft's net.minecraft.util.profiling.Profiler: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util.profiling;

public final class Profiler {
    private Profiler() {
    }

    /** The current profiler; nothing records here, so it is always the inactive one. */
    public static ProfilerFiller get() {
        return InactiveProfiler.INSTANCE;
    }
}
