// Stand-in world content: crop fields in the overworld's chunks around spawn, for the random ticks, and a player among
// them that monsters spawn around; not the game's code.
package host;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Settings: {@code skein.world.fieldRadius} (default 8; 0 for none) loads the overworld's chunks
 * within that radius of spawn and sows a crop on every free block of their stone floor (y = 1). A crop
 * grows one of {@link #AGES} stages on each random tick. The fields spawn monsters in groups of 1
 * to 4 (their category caps them at 70 around a player); {@code skein.world.player} (default true)
 * puts a player at spawn for them to spawn around. At stop a line tells how often crops grew and
 * how many monsters there are.
 */
final class Farmland {
    static final int AGES = 8;
    /** Crop stages, youngest first; the last one no longer ticks. */
    static final Crop[] CROPS = new Crop[AGES];
    static final AtomicLong GROWN = new AtomicLong();
    static final EntityType<Mob> MONSTER = new EntityType<>("monster", Mob.class, Mob::new, MobCategory.MONSTER, 0.6f, 1.95f);
    static final Biome FIELDS = new Biome(new MobSpawnSettings(
            Map.of(MobCategory.MONSTER, List.of(new MobSpawnSettings.SpawnerData(MONSTER, 1, 4))), Map.of()));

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
                level.getChunk(cx, cz).setBiome(FIELDS);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // A crop growing where a block entity stands would remove it.
                        BlockPos pos = new BlockPos(cx * 16 + x, 1, cz * 16 + z);
                        if (level.getBlockEntity(pos) == null) level.setBlock(pos, CROPS[0].defaultBlockState(), 0);
                    }
                }
            }
        }
        if (Boolean.parseBoolean(System.getProperty("skein.world.player", "true"))) {
            ServerPlayer player = new ServerPlayer(level, new GameProfile(new UUID(0L, 1L), "Farmer"));
            player.snapTo(0.5, 1.0, 0.5, 0.0F, 0.0F);
            level.addFreshEntity(player);
        }
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            int monsters = 0;
            for (var entity : level.getAllEntities()) {
                if (entity.getType() == MONSTER) monsters++;
            }
            System.out.println("World: crops grew " + GROWN.get() + " stages in " + (2 * radius + 1) * (2 * radius + 1)
                    + " fields; " + monsters + " monsters");
        });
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
