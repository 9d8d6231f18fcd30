// Stand-in for Minecraft's net.minecraft.world.level.TicketStorage: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

public class TicketStorage extends net.minecraft.world.level.saveddata.SavedData {
}
