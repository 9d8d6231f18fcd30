// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ICapabilityInvalidationListener: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface public interface ICapabilityInvalidationListener {
}
