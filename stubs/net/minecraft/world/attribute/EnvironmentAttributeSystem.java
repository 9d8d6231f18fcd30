// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeSystem: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.attribute;

public class EnvironmentAttributeSystem {
}
