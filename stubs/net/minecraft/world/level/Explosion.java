// Stand-in for Minecraft's net.minecraft.world.level.Explosion: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

/** An explosion as the damage calculator sees it. */
public interface Explosion {
    Vec3 center();

    float radius();
}
