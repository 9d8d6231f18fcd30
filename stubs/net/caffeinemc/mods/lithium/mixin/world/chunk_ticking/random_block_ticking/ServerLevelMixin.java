// Stand-in for Lithium's net.caffeinemc.mods.lithium.mixin.world.chunk_ticking.random_block_ticking.ServerLevelMixin: not the real class; only the members Skein uses, with plain bodies.
package net.caffeinemc.mods.lithium.mixin.world.chunk_ticking.random_block_ticking;

/**
 * Skein only checks that this class ships. It stands for the part of the mod that gives ServerLevel
 * {@code getRandomBlockIndexForRandomTick}, which the ServerLevel stand-in declares itself.
 */
public abstract class ServerLevelMixin {
}
