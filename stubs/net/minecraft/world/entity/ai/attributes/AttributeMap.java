// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The attributes one living entity has, with their values. */
public class AttributeMap {
    private final Map<Holder<Attribute>, Double> values = new HashMap<>();

    public AttributeMap(Map<Holder<Attribute>, Double> values) {
        this.values.putAll(values);
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return values.containsKey(attribute);
    }

    /** The value, or the attribute's default when this entity lacks it. */
    public double getValue(Holder<Attribute> attribute) {
        Double value = values.get(attribute);
        return value != null ? value : attribute.value().getDefaultValue();
    }
}
