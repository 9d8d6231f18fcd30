// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiSection: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.ai.village.poi;

public class PoiSection {
}
