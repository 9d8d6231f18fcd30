// Stand-in world content: crop fields in the overworld's chunks around spawn, for the random ticks; not the game's code.
package host;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Settings: {@code skein.world.fieldRadius} (default 8; 0 for none) loads the overworld's chunks
 * within that radius of spawn and sows a crop on every block of their stone floor (y = 1). A crop
 * grows one of {@link #AGES} stages on each random tick; at stop a line tells how often crops grew.
 */
final class Farmland {
    static final int AGES = 8;
    /** Crop stages, youngest first; the last one no longer ticks. */
    static final Crop[] CROPS = new Crop[AGES];
    static final AtomicLong GROWN = new AtomicLong();

    static {
        for (int age = AGES - 1; age >= 0; age--) {
            Crop next = age == AGES - 1 ? null : CROPS[age + 1];
            CROPS[age] = BuiltInRegistries.BLOCK.register(Identifier.fromNamespaceAndPath("host", "crop_age" + age), new Crop(next));
        }
    }

    private Farmland() {
    }

    static void sow(MinecraftServer server) {
        int radius = Integer.getInteger("skein.world.fieldRadius", 8);
        if (radius <= 0) {
            return;
        }
        ServerLevel level = server.overworld();
        level.getChunkSource().addTicketWithRadius(TicketType.START, new ChunkPos(0, 0), radius);
        server.runAllTasks();
        for (int cx = -radius; cx <= radius; cx++) {
            for (int cz = -radius; cz <= radius; cz++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        level.setBlock(new BlockPos(cx * 16 + x, 1, cz * 16 + z), CROPS[0].defaultBlockState(), 0);
                    }
                }
            }
        }
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> System.out.println("World: crops grew "
                + GROWN.get() + " stages in " + (2 * radius + 1) * (2 * radius + 1) + " fields"));
    }

    /** One stage of a crop: a random tick replaces it with the next stage. */
    static final class Crop extends Block {
        private final Crop next;

        Crop(Crop next) {
            super(next == null ? Properties.of().noRedstoneConductor()
                    : Properties.of().noRedstoneConductor().randomTicks());
            this.next = next;
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            level.setBlock(pos, this.next.defaultBlockState(), 2);
            GROWN.incrementAndGet();
        }
    }
}
