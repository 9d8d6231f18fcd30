// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

/** A level as other mods' code receives it; Skein only names the type. */
public interface LevelAccessor extends BlockGetter {
}
