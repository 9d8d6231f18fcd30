// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ICapabilityInvalidationListener: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.capabilities;

/** Told when the capabilities at a position are invalidated; false asks to be dropped. */
@FunctionalInterface
public interface ICapabilityInvalidationListener {
    boolean onInvalidate();
}
