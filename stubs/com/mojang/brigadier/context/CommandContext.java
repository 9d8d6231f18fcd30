// Stand-in for Mojang's com.mojang.brigadier.context.CommandContext: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;
    private final String input;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }
}
