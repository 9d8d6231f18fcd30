// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEventListener: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.gameevent;

/** Something that hears game events; Skein only tests for its presence. */
public interface GameEventListener {
}
