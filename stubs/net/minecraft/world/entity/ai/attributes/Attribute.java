// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

/** A named numeric property of a living entity, with its default. */
public class Attribute {
    private final String name;
    private final double defaultValue;

    public Attribute(String name, double defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
