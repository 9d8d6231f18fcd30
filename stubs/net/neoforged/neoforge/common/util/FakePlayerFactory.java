// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayerFactory: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.common.util;

public class FakePlayerFactory {
}
