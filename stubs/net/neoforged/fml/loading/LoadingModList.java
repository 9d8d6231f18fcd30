// Stand-in for NeoForge's net.neoforged.fml.loading.LoadingModList: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.loading;

import java.util.LinkedHashSet;
import java.util.Set;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

/**
 * The installed mods: "skein" always, plus the ids named (comma separated) by the system property
 * {@code skein.mods}. Their classes are on the class path only when named at start (host.MixinAgent).
 */
public class LoadingModList {
    public static final String MODS_PROPERTY = "skein.mods";

    public static Set<String> installed() {
        Set<String> ids = new LinkedHashSet<>();
        ids.add("skein");
        String named = System.getProperty(MODS_PROPERTY, "");
        for (String id : named.split(",")) {
            if (!id.isBlank()) ids.add(id.trim());
        }
        return ids;
    }

    /** Null when no mod of that id is installed. */
    public ModFileInfo getModFileById(String modId) {
        return installed().contains(modId) ? new ModFileInfo(modId) : null;
    }
}
