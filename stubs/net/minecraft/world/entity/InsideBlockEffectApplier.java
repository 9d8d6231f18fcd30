// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectApplier: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

/** Collects the effects of the blocks an entity is inside. */
public interface InsideBlockEffectApplier {
}
