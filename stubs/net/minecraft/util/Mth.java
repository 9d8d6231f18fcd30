// Stand-in for Minecraft's net.minecraft.util.Mth: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }
}
