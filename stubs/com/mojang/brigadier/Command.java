// Stand-in for Mojang's com.mojang.brigadier.Command: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
