// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

/** The vertical extent of a level or chunk: from getMinY, getHeight blocks up. */
public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    /** The lowest section y (block y / 16, rounded down). */
    default int getMinSectionY() {
        return getMinY() >> 4;
    }

    /** The highest section y that holds blocks. */
    default int getMaxSectionY() {
        return (getMinY() + getHeight() - 1) >> 4;
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y >= getMinY() + getHeight();
    }
}
