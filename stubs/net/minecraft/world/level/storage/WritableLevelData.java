// Stand-in for Minecraft's net.minecraft.world.level.storage.WritableLevelData: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.storage;

public interface WritableLevelData {
}
