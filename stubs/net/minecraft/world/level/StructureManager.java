// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

/** Looks up structures in a level; this stand-in level has none. */
public class StructureManager {
}
