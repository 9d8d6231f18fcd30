// Stand-in for Minecraft's net.minecraft.network.chat.Component: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, styles dropped. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
