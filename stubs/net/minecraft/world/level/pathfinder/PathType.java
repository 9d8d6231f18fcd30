// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathType: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    ;
}
