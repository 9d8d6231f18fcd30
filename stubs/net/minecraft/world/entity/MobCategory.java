// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

/** Spawn categories, each with its cap per chunk. */
public enum MobCategory {
    MONSTER(70),
    CREATURE(10),
    AMBIENT(15),
    WATER_CREATURE(5),
    WATER_AMBIENT(20),
    MISC(-1);

    private final int max;

    MobCategory(int max) {
        this.max = max;
    }

    public int getMaxInstancesPerChunk() {
        return max;
    }
}
