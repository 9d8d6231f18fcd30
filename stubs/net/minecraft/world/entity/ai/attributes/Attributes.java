// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    /** How far a mob looks for targets, in blocks. */
    public static final Holder<Attribute> FOLLOW_RANGE = Holder.direct(new Attribute("follow_range", 32.0));
}
