// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class Snowball extends net.minecraft.world.entity.projectile.Projectile {
}
