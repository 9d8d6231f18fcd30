// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.saveddata;

/** Data stored with a level; dirty until written. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        this.dirty = true;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return this.dirty;
    }
}
