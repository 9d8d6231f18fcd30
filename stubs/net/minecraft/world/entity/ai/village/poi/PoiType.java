// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiType: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest and how many mobs may claim one at a time. */
public record PoiType(int maxTickets) {
}
