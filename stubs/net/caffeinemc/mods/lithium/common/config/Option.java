// Stand-in for Lithium's net.caffeinemc.mods.lithium.common.config.Option: not the real class; only the members Skein uses, with plain bodies.
package net.caffeinemc.mods.lithium.common.config;

/** One of Lithium's options ("mixin.world.chunk_access") and whether it is on. */
public class Option {
    private final boolean enabled;

    public Option(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
