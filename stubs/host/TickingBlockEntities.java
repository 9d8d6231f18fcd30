// Stand-in world content, not the game's code: ticking block entities on a lattice over the
// overworld's loaded chunks, each counting its ticks and passing one unit to its east neighbour.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Settings: {@code skein.world.blockEntities} how many (default 256, above blockEntities.minTickers),
 * {@code skein.world.blockEntityTypes} the type ids they take in turn (default hopper, furnace,
 * beacon), {@code skein.world.subTickChecked} the type ids whose tick also draws the level's
 * sub-tick count and throws when it did not advance since its last tick (default beacon).
 */
public final class TickingBlockEntities {
    private static final int COUNT = Integer.getInteger("skein.world.blockEntities", 256);
    private static final int COLUMNS = (int) Math.ceil(Math.sqrt(COUNT));

    private TickingBlockEntities() {
    }

    /** A block entity that counts its ticks and what its west neighbour in the row passed it. */
    public static final class Counter extends BlockEntity {
        public long ticks;
        public long received;
        private final BlockPos next;
        private final boolean subTickChecked;
        private long lastSubTick = Long.MIN_VALUE;

        Counter(BlockEntityType<?> type, BlockPos pos, BlockPos next, boolean subTickChecked) {
            super(type, pos, Blocks.STONE.defaultBlockState());
            this.next = next;
            this.subTickChecked = subTickChecked;
        }

        void tick() {
            if (this.subTickChecked) {
                long now = this.level.nextSubTickCount();
                if (now <= this.lastSubTick) {
                    throw new IllegalStateException(this + ": sub-tick count went from " + this.lastSubTick + " to " + now);
                }
                this.lastSubTick = now;
            }
            this.ticks++;
            if (this.next != null && this.level.getBlockEntity(this.next) instanceof Counter east) {
                east.received++;
            }
        }
    }

    /** Places the block entities, row by row, over the chunks loaded within radius of the level's spawn. */
    public static void build(ServerLevel level, int radius) {
        List<BlockEntityType<?>> types = new ArrayList<>();
        for (String id : System.getProperty("skein.world.blockEntityTypes",
                "minecraft:hopper,minecraft:furnace,minecraft:beacon").split(",")) {
            types.add(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(Identifier.tryParse(id.trim())));
        }
        Set<String> checked = Set.of(System.getProperty("skein.world.subTickChecked", "minecraft:beacon").split(","));
        for (int i = 0; i < COUNT; i++) {
            BlockPos pos = at(i, radius);
            BlockEntityType<?> type = types.get(i % types.size());
            BlockPos next = i % COLUMNS < COLUMNS - 1 && i + 1 < COUNT ? at(i + 1, radius) : null;
            Counter counter = new Counter(type, pos, next,
                    checked.contains(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type))));
            level.getChunkAt(pos).addAndRegisterBlockEntity(counter, Counter::tick);
        }
    }

    /** Every counter's ticks and received units, in placing order. */
    public static long[] counts(ServerLevel level, int radius) {
        long[] counts = new long[2 * COUNT];
        for (int i = 0; i < COUNT; i++) {
            Counter counter = (Counter) level.getBlockEntity(at(i, radius));
            counts[2 * i] = counter.ticks;
            counts[2 * i + 1] = counter.received;
        }
        return counts;
    }

    private static int spacing(int radius) {
        return Math.max(1, (32 * radius + 16) / COLUMNS);
    }

    private static BlockPos at(int i, int radius) {
        return new BlockPos(-16 * radius + i % COLUMNS * spacing(radius), 1, -16 * radius + i / COLUMNS * spacing(radius));
    }
}
