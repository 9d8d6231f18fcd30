// Stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T extends EntityAccess> {
}
