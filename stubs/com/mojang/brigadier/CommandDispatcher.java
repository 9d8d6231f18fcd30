// Stand-in for Mojang's com.mojang.brigadier.CommandDispatcher: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
