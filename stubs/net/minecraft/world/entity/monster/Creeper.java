// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.monster;

public class Creeper extends net.minecraft.world.entity.Mob {
}
