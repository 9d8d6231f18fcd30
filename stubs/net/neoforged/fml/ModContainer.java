// Stand-in for NeoForge's net.neoforged.fml.ModContainer: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A loaded mod: its id, its bus and its config files under config/. The host calls
 * {@link #checkConfigs} once after constructing the mod (delivering ModConfigEvent.Loading to the
 * listeners the constructor added) and then once per tick (ModConfigEvent.Reloading on a change).
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final List<ModConfig> notAnnounced = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    /** The file is config/&lt;modid&gt;-&lt;type&gt;.toml, e.g. skein-common.toml. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }

    /** Writes the defaults when the file is absent and reads it into the spec at once. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(spec, Path.of("config", fileName));
        config.load();
        configs.add(config);
        notAnnounced.add(config);
    }

    /** Posts Loading for configs registered since the last call, and Reloading for each file changed on disk. */
    public void checkConfigs() {
        for (ModConfig config : List.copyOf(notAnnounced)) {
            notAnnounced.remove(config);
            eventBus.post(new ModConfigEvent.Loading());
        }
        for (ModConfig config : configs) {
            if (config.reloadIfChanged()) eventBus.post(new ModConfigEvent.Reloading());
        }
    }
}
