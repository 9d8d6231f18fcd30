// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
