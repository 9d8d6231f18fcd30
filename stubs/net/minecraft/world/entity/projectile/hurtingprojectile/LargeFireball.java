// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.projectile.hurtingprojectile;

public class LargeFireball extends net.minecraft.world.entity.projectile.Projectile {
}
