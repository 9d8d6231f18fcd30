// Stand-in for Lithium's net.caffeinemc.mods.lithium.mixin.util.accessors.LevelAccessor: not the real class; only the members Skein uses, with plain bodies.
package net.caffeinemc.mods.lithium.mixin.util.accessors;

/** Reads a level's owning thread (the mod puts this on Level). */
public interface LevelAccessor {
    Thread getThread();
}
