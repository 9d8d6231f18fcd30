// Stand-in for Minecraft's net.minecraft.world.entity.animal.dolphin.Dolphin: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.animal.dolphin;

public class Dolphin extends net.minecraft.world.entity.Mob {
}
