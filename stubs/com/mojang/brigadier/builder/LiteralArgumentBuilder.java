// Stand-in for Mojang's com.mojang.brigadier.builder.LiteralArgumentBuilder: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
}
