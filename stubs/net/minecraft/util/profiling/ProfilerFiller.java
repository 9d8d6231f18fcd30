// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util.profiling;

/** Skein only names this type (as the argument of the chunk-tick method). */
public interface ProfilerFiller {
}
