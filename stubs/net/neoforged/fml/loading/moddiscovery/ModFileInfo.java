// Stand-in for NeoForge's net.neoforged.fml.loading.moddiscovery.ModFileInfo: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.loading.moddiscovery;

public class ModFileInfo {
    private final ModFile file;

    public ModFileInfo(String modId) {
        this.file = new ModFile(modId);
    }

    public ModFile getFile() {
        return file;
    }
}
