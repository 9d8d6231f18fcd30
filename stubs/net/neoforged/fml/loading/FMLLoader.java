// Stand-in for NeoForge's net.neoforged.fml.loading.FMLLoader: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.loading;

public class FMLLoader {
    private static final FMLLoader CURRENT = new FMLLoader();
    private final LoadingModList loadingModList = new LoadingModList();

    public static FMLLoader getCurrent() {
        return CURRENT;
    }

    public LoadingModList getLoadingModList() {
        return loadingModList;
    }
}
