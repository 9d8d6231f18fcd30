// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SectionStorage: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.chunk.storage;

public class SectionStorage<R> {
}
