// Stand-in for Minecraft's net.minecraft.util.ThreadingDetector: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.util;

public class ThreadingDetector {
}
