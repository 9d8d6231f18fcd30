// Stand-in for NeoForge's net.neoforged.fml.loading.moddiscovery.ModFile: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.loading.moddiscovery;

import host.MixinAgent;

import net.neoforged.fml.jarcontents.JarContents;

public class ModFile {
    private final JarContents contents;

    public ModFile(String modId) {
        this.contents = new JarContents(MixinAgent.modJar(modId));
    }

    public JarContents getContents() {
        return contents;
    }
}
