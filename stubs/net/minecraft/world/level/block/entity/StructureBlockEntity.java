// Stand-in for Minecraft's net.minecraft.world.level.block.entity.StructureBlockEntity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A structure block: it copies the blocks of a box and pastes them back. The box starts one above
 * the block and is sizeX by sizeY by sizeZ.
 */
public class StructureBlockEntity extends BlockEntity {
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private BlockState[] saved;

    public StructureBlockEntity(BlockPos pos, BlockState blockState, int sizeX, int sizeY, int sizeZ) {
        super(BlockEntityTypes.STRUCTURE_BLOCK, pos, blockState);
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
    }

    /** Pastes the saved blocks into the box in the given level; nothing happens before a save. */
    public void placeStructure(ServerLevel level) {
        if (this.saved == null) {
            return;
        }
        int i = 0;
        for (int dx = 0; dx < this.sizeX; dx++) {
            for (int dy = 0; dy < this.sizeY; dy++) {
                for (int dz = 0; dz < this.sizeZ; dz++) {
                    level.setBlock(this.corner(dx, dy, dz), this.saved[i++], 2);
                }
            }
        }
    }

    /** Copies the blocks of the box; writeToDisk is accepted but nothing is written in this stand-in. */
    public boolean saveStructure(boolean writeToDisk) {
        if (this.level == null) {
            return false;
        }
        BlockState[] copy = new BlockState[this.sizeX * this.sizeY * this.sizeZ];
        int i = 0;
        for (int dx = 0; dx < this.sizeX; dx++) {
            for (int dy = 0; dy < this.sizeY; dy++) {
                for (int dz = 0; dz < this.sizeZ; dz++) {
                    copy[i++] = this.level.getBlockState(this.corner(dx, dy, dz));
                }
            }
        }
        this.saved = copy;
        return true;
    }

    private BlockPos corner(int dx, int dy, int dz) {
        return new BlockPos(this.worldPosition.getX() + dx, this.worldPosition.getY() + 1 + dy,
                this.worldPosition.getZ() + dz);
    }
}
