// Stand-in for Minecraft's net.minecraft.world.entity.Relative: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

public enum Relative {
    ;
}
