// Stand-in world content, not the game's code: the things of the other mods named installed
// (skein.mods), so that Skein's compat code for them runs: Create's kinetic networks, in rows of
// kinetic blocks whose block entities tick spread over the overworld's cells.
package host;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.TorquePropagator;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.neoforged.fml.ModList;

/**
 * Settings: {@code skein.world.kineticNetworks} rows of Create kinetic blocks (default 8), each
 * {@code skein.world.kineticLength} blocks long (default 16, so 128 tickers, above
 * blockEntities.minTickers): a generator, then shafts that each apply stress.
 */
public final class OtherMods {
    private OtherMods() {
    }

    public static void build(ServerLevel level, int radius) {
        if (ModList.get().isLoaded("create")) {
            Create.build(level, radius);
        }
    }

    /** Kept apart, so that Create's classes load only when Create is installed. */
    private static final class Create {
        static void build(ServerLevel level, int radius) {
            TorquePropagator torque = new TorquePropagator();
            torque.onLoadWorld(level);
            int rows = Integer.getInteger("skein.world.kineticNetworks", 8);
            int length = Integer.getInteger("skein.world.kineticLength", 16);
            int span = 16 * (2 * radius + 1);
            for (int row = 0; row < rows; row++) {
                // two columns of rows, spread over the loaded square: the rows fall in different cells
                int x = 1 - 16 * radius + row % 2 * span / 2;
                int z = 1 - 16 * radius + row / 2 * span / ((rows + 1) / 2);
                for (int i = 0; i < length; i++) {
                    BlockPos pos = new BlockPos(x + i, 1, z);
                    KineticBlockEntity block;
                    if (i == 0) {
                        GeneratingKineticBlockEntity generator = new GeneratingKineticBlockEntity(null, pos, Blocks.STONE.defaultBlockState());
                        generator.capacity = 64;
                        generator.generatedSpeed = 16;
                        block = generator;
                    } else {
                        block = new KineticBlockEntity(null, pos, Blocks.STONE.defaultBlockState());
                        block.stress = 1;
                    }
                    level.addFreshBlockEntities(List.of(block));
                    level.addBlockEntityTicker(ticker(level, torque, block));
                }
            }
        }

        /**
         * Create's tick of a kinetic block: a generator takes on its speed; a block without a network
         * takes its neighbour's and joins it; then it reports its capacity and stress to the network.
         */
        static TickingBlockEntity ticker(ServerLevel level, TorquePropagator torque, KineticBlockEntity block) {
            return new TickingBlockEntity() {
                @Override
                public void tick() {
                    if (block instanceof GeneratingKineticBlockEntity generator) {
                        generator.updateGeneratedRotation();
                    } else if (block.network == null) {
                        RotationPropagator.handleAdded(level, block.getBlockPos(), block);
                    }
                    KineticNetwork network = torque.getOrCreateNetworkFor(block);
                    if (network != null) {
                        network.add(block);
                        if (block.isSource()) {
                            network.updateCapacityFor(block, block.capacity);
                        }
                        network.updateStressFor(block, block.stress);
                    }
                }

                @Override
                public boolean isRemoved() {
                    return block.isRemoved();
                }

                @Override
                public BlockPos getPos() {
                    return block.getBlockPos();
                }
            };
        }
    }
}
