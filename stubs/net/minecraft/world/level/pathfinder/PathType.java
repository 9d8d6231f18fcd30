// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathType: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

/** What a mob finds at a block when planning a path. */
public enum PathType {
    OPEN,
    BLOCKED;
}
