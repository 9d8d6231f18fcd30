// Stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.storage;

/** Level data held in memory. */
public class PrimaryLevelData implements WritableLevelData {
    private volatile long gameTime;
    private volatile long dayTime;

    @Override
    public long getGameTime() {
        return this.gameTime;
    }

    @Override
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public long getDayTime() {
        return this.dayTime;
    }

    @Override
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }
}
