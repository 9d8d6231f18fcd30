// Stand-in for NeoForge's net.neoforged.neoforge.entity.PartEntity: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.entity;

public class PartEntity<T extends net.minecraft.world.entity.Entity> extends net.minecraft.world.entity.Entity {
}
