// Stand-in for Mojang's com.mojang.brigadier.builder.ArgumentBuilder: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.brigadier.builder;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
}
