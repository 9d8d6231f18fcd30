// Stand-in for Minecraft's net.minecraft.commands.Commands: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.commands;

public class Commands {
}
