// Stand-in for Mojang's com.mojang.brigadier.exceptions.CommandSyntaxException: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.brigadier.exceptions;

/** Thrown by the dispatcher for an unknown or incomplete command, or a failed requirement. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
