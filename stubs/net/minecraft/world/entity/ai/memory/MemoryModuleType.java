// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

/** A kind of memory a brain can hold; compared by identity. */
public class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> LIKED_NOTEBLOCK_POSITION = new MemoryModuleType<>("liked_noteblock");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
