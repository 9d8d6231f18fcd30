// Stand-in for Minecraft's net.minecraft.ChatFormatting: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft;

/** Chat colours. */
public enum ChatFormatting {
    AQUA,
    YELLOW,
    GRAY,
    WHITE,
    GREEN,
    RED
}
