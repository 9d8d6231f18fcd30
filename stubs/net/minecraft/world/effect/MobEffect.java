// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.effect;

public class MobEffect {
}
