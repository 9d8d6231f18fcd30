// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.raid;

public class Raid {
}
