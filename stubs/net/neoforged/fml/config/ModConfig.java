// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.fml.config;

public class ModConfig {
}
