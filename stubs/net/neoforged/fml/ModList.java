// Stand-in for NeoForge's net.neoforged.fml.ModList: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml;

public class ModList {
}
