// Stand-in for Lithium's net.caffeinemc.mods.lithium.mixin.util.block_entity_retrieval.LevelMixin: not the real class; only the members Skein uses, with plain bodies.
package net.caffeinemc.mods.lithium.mixin.util.block_entity_retrieval;

/**
 * Skein only checks that this class ships. It stands for the part of the mod that gives Level
 * {@code lithium$getLoadedExistingBlockEntity}, which the Level stand-in declares itself.
 */
public abstract class LevelMixin {
}
