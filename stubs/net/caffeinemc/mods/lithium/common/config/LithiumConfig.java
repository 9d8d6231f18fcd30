// Stand-in for Lithium's net.caffeinemc.mods.lithium.common.config.LithiumConfig: not the real class; only the members Skein uses, with plain bodies.
package net.caffeinemc.mods.lithium.common.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Lithium's options, every one on unless its file (config/lithium.properties) sets it false. */
public class LithiumConfig {
    private final Properties overrides = new Properties();

    public static LithiumConfig load(Path file) {
        LithiumConfig config = new LithiumConfig();
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                config.overrides.load(in);
            } catch (IOException unreadable) {
                // every option keeps its default
            }
        }
        return config;
    }

    /**
     * The option that rules a mixin ("world.chunk_access.ChunkHolderMixin"): its package's
     * option, off when that option or an enclosing one is set false.
     */
    public Option getEffectiveOptionForMixin(String mixinClassName) {
        String name = "mixin." + mixinClassName.substring(0, mixinClassName.lastIndexOf('.'));
        boolean enabled = true;
        for (int dot = name.indexOf('.'); dot >= 0; dot = name.indexOf('.', dot + 1)) {
            enabled &= !"false".equals(overrides.getProperty(name.substring(0, dot)));
        }
        enabled &= !"false".equals(overrides.getProperty(name));
        return new Option(enabled);
    }
}
