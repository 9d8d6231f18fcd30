// Stand-in for NeoForge's net.neoforged.fml.loading.FMLLoader: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.loading;

public class FMLLoader {
}
