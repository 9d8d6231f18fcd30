// Stand-in for Minecraft's net.minecraft.ReportedException: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft;

public class ReportedException extends RuntimeException {
}
