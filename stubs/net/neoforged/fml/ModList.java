// Stand-in for NeoForge's net.neoforged.fml.ModList: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml;

import net.neoforged.fml.loading.LoadingModList;

/** The installed mods, as LoadingModList names them. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return LoadingModList.installed().contains(modId);
    }
}
