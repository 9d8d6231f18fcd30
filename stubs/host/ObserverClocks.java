// Stand-in world content: farms of observer clocks beside water, whose scheduled block and fluid
// ticks keep coming every tick. Not the game's code.
package host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

/**
 * In every level, {@code skein.world.clockFarms} farms (default 4), one chunk each, 8 chunks apart
 * along x from chunk 16 (past the fields), force-loaded two chunks around. A farm holds 35 pairs
 * of observers on the floor that keep each other pulsing, started over six ticks, with water
 * north, south and above each observer that gets a fluid tick whenever the observer changes.
 */
public final class ObserverClocks {
    private ObserverClocks() {
    }

    /** The chunk of each farm. */
    public static List<ChunkPos> farms() {
        List<ChunkPos> farms = new ArrayList<>();
        for (int k = 0; k < Integer.getInteger("skein.world.clockFarms", 4); k++) {
            farms.add(new ChunkPos(8 * (k + 2), 0));
        }
        return farms;
    }

    static void build(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (ChunkPos farm : farms()) {
                level.getChunkSource().addTicketWithRadius(TicketType.FORCED, farm, 2);
            }
        }
        server.runAllTasks();
        for (ServerLevel level : server.getAllLevels()) {
            for (ChunkPos farm : farms()) {
                int pair = 0;
                for (int z = 1; z < 15; z += 2) {
                    for (int x = 0; x < 15; x += 3) {
                        BlockPos first = new BlockPos(farm.getMinBlockX() + x, 1, farm.getMinBlockZ() + z);
                        for (BlockPos at : new BlockPos[] {first, first.relative(Direction.EAST)}) {
                            level.setBlock(at, Blocks.OBSERVER.defaultBlockState(), 2);
                            for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.UP}) {
                                level.setBlock(at.relative(side), Blocks.WATER.defaultBlockState(), 2);
                            }
                        }
                        level.scheduleTick(first, Blocks.OBSERVER, 1 + pair++ % 6);
                    }
                }
            }
        }
    }
}
