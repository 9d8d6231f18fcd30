// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.phys;

/** Where something was hit. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }
}
