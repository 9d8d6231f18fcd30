// Stand-in for Minecraft's net.minecraft.world.level.storage.WritableLevelData: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.storage;

/** A level's clock and spawn data. */
public interface WritableLevelData {
    long getGameTime();

    void setGameTime(long gameTime);

    long getDayTime();

    void setDayTime(long dayTime);
}
