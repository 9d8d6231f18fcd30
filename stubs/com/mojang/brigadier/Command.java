// Stand-in for Mojang's com.mojang.brigadier.Command: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.brigadier;

@FunctionalInterface public interface Command<S> {
}
