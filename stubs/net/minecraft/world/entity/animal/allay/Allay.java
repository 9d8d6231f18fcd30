// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.Allay: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.animal.allay;

public class Allay extends net.minecraft.world.entity.Mob {
}
