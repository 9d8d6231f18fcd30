// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownEgg extends net.minecraft.world.entity.projectile.Projectile {
}
