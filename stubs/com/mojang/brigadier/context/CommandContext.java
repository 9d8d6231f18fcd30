// Stand-in for Mojang's com.mojang.brigadier.context.CommandContext: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
