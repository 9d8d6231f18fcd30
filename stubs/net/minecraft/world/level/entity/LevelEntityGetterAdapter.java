// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelEntityGetterAdapter: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.entity;

public class LevelEntityGetterAdapter<T extends EntityAccess> implements LevelEntityGetter<T> {
}
