// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.projectile;

public class Projectile extends net.minecraft.world.entity.Entity {
}
