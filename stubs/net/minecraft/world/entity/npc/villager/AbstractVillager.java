// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.AbstractVillager: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.npc.villager;

public class AbstractVillager extends net.minecraft.world.entity.Mob {
}
