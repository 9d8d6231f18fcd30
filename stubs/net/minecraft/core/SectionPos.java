// Stand-in for Minecraft's net.minecraft.core.SectionPos: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.core;

public class SectionPos {
}
