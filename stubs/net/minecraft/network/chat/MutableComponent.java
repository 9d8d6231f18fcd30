// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/** A piece of text with a list of formats and the components appended after it. */
public class MutableComponent implements Component {
    private final String text;
    private final List<ChatFormatting> styles = new ArrayList<>();
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        styles.add(format);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder s = new StringBuilder(text);
        for (Component c : siblings) s.append(c.getString());
        return s.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
