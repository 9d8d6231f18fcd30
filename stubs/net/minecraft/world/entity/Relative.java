// Stand-in for Minecraft's net.minecraft.world.entity.Relative: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

/** Which teleport coordinates count from the current ones. */
public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT;
}
