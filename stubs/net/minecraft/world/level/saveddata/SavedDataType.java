// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.saveddata;

public record SavedDataType<T extends SavedData>(String id, java.util.function.Supplier<T> constructor) {
}
