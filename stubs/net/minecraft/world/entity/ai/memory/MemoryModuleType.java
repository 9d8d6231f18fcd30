// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
}
