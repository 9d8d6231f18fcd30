// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
