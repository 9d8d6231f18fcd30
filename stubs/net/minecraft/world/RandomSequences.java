// Stand-in for Minecraft's net.minecraft.world.RandomSequences: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;

/** The world's named random streams (loot tables and the like), created on first use. */
public class RandomSequences extends SavedData {
    private final long worldSeed;
    private final Map<Identifier, RandomSequence> sequences = new HashMap<>();

    public RandomSequences(long worldSeed) {
        this.worldSeed = worldSeed;
    }

    /** The stream for the id; a nonzero salt gives a fresh stream seeded from it instead. */
    public RandomSource get(Identifier id, long salt) {
        if (salt != 0L) {
            return new RandomSequence(this.worldSeed ^ salt, id).random();
        }
        return this.sequences.computeIfAbsent(id, key -> {
            this.setDirty();
            return new RandomSequence(this.worldSeed, key);
        }).random();
    }
}
