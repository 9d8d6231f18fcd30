// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
}
