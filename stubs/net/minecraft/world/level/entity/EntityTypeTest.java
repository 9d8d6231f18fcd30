// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.entity;

/** A filter that narrows a base type to a subtype, or answers null. */
public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);

    Class<? extends B> getBaseClass();
}
