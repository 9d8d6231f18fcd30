// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.biome;

/** A biome; here only its mob spawn settings matter. */
public class Biome {
    public static final Biome EMPTY = new Biome(MobSpawnSettings.EMPTY);

    private final MobSpawnSettings mobSettings;

    public Biome(MobSpawnSettings mobSettings) {
        this.mobSettings = mobSettings;
    }

    public MobSpawnSettings getMobSettings() {
        return this.mobSettings;
    }
}
