// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownEnderpearl extends net.minecraft.world.entity.projectile.Projectile {
}
