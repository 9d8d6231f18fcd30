// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.chunk.status;

/** A generation stage of a chunk; compared by identity. Only the last stage is modelled. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus("full", 0);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
