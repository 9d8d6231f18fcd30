// Stand-in for NeoForge's net.neoforged.fml.loading.LoadingModList: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.loading;

public class LoadingModList {
}
