// Stand-in for Minecraft's net.minecraft.util.Mth: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util;

public final class Mth {
}
