// Stand-in for Mojang's com.mojang.brigadier.tree.LiteralCommandNode: not the real class; only the members Skein uses, with plain bodies.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** One word of a command: its requirement, what it runs, and the words that may follow it. */
public class LiteralCommandNode<S> {
    private final String literal;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final Map<String, LiteralCommandNode<S>> children = new LinkedHashMap<>();

    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command) {
        this.literal = literal;
        this.requirement = requirement;
        this.command = command;
    }

    public String getLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public LiteralCommandNode<S> getChild(String name) {
        return children.get(name);
    }

    public Collection<LiteralCommandNode<S>> getChildren() {
        return children.values();
    }

    /** A second node with the same word merges into the first, as registering twice should. */
    public void addChild(LiteralCommandNode<S> node) {
        LiteralCommandNode<S> old = children.get(node.literal);
        if (old == null) {
            children.put(node.literal, node);
            return;
        }
        LiteralCommandNode<S> merged = new LiteralCommandNode<>(node.literal, node.requirement,
                node.command != null ? node.command : old.command);
        merged.children.putAll(old.children);
        for (LiteralCommandNode<S> c : node.children.values()) merged.addChild(c);
        children.put(node.literal, merged);
    }
}
