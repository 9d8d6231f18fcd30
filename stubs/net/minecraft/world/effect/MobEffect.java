// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.effect;

/** A kind of status effect. */
public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
