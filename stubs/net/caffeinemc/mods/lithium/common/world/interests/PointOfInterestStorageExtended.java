// Stand-in for Lithium's net.caffeinemc.mods.lithium.common.world.interests.PointOfInterestStorageExtended: not the real class; only the members Skein uses, with plain bodies.
package net.caffeinemc.mods.lithium.common.world.interests;

/**
 * Skein only checks that this type ships. It stands for the point-of-interest queries the mod adds
 * to PoiManager ({@code lithium$takeAt}, {@code lithium$getNClosestFirstWithType}), which the
 * PoiManager stand-in declares itself.
 */
public interface PointOfInterestStorageExtended {
}
