// Stand-in for Minecraft's net.minecraft.world.level.storage.SavedDataStorage: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.storage;

public class SavedDataStorage {
}
