// Stand-in for Mojang's com.mojang.brigadier.exceptions.CommandSyntaxException: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
}
