// Stand-in for Minecraft's net.minecraft.world.RandomSequence: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

/** A named random stream, seeded from the world seed and its name. */
public class RandomSequence {
    private final RandomSource random;

    public RandomSequence(long worldSeed, Identifier id) {
        this.random = new LegacyRandomSource(worldSeed ^ id.toString().hashCode());
    }

    public RandomSource random() {
        return this.random;
    }
}
