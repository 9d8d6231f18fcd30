// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raider: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.raid;

public class Raider extends net.minecraft.world.entity.Mob {
}
