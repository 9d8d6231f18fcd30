// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
