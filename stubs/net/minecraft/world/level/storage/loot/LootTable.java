// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.storage.loot;

/** A loot table; Skein only names the type (as ResourceKey<LootTable>). */
public class LootTable {
}
