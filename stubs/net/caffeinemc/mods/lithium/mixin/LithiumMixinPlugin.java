// Stand-in for Lithium's net.caffeinemc.mods.lithium.mixin.LithiumMixinPlugin: not the real class; only the members Skein uses, with plain bodies.
package net.caffeinemc.mods.lithium.mixin;

import java.nio.file.Path;

import net.caffeinemc.mods.lithium.common.config.LithiumConfig;

/** Lithium's mixin plugin; it reads Lithium's config once, at start. */
public class LithiumMixinPlugin {
    private static final LithiumConfig CONFIG = LithiumConfig.load(Path.of("config", "lithium.properties"));
}
