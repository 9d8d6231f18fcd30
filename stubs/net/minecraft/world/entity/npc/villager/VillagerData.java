// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerData: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.npc.villager;

/** A villager's profession level, from 1 (novice) to 5 (master). */
public record VillagerData(int level) {
    public VillagerData withLevel(int level) {
        return new VillagerData(level);
    }
}
