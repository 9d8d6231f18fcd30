// Stand-in world content: not the game's code. Lit TNT on a field of TNT, an ignited creeper by two
// TNT blocks and mobs around them in the overworld, and a digest of what the blasts left and of
// what each player sees and was sent.
package host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Settings: {@code skein.world.tnt} the side of the square of TNT blocks at (32, 1, -32), lit TNT on
 * its middle (default 5; 0 for no explosives), {@code skein.world.reportTick} the tick at which the
 * digest of the blocks and entities around them, and a line per player, are printed (default 200).
 */
final class Explosives {
    private Explosives() {
    }

    static void build(ServerLevel level) {
        int side = Integer.getInteger("skein.world.tnt", 5);
        if (side <= 0) return;
        for (int x = 0; x < side; x++) {
            for (int z = 0; z < side; z++) level.setBlock(new BlockPos(32 + x, 1, -32 + z), Blocks.TNT.defaultBlockState(), 3);
        }
        level.addFreshEntity(new PrimedTnt(level, 32 + side / 2 + 0.5, 2, -32 + side / 2 + 0.5));
        for (int i = 0; i < 4; i++) {
            Creeper creeper = EntityType.CREEPER.create(level, null);
            creeper.setPos(32 + side / 2 + 0.5 + (i % 2 == 0 ? -5 : 5), 1, -32 + side / 2 + 0.5 + (i < 2 ? -5 : 5));
            level.addFreshEntity(creeper);
        }
        level.setBlock(new BlockPos(-32, 1, 32), Blocks.TNT.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-31, 1, 32), Blocks.TNT.defaultBlockState(), 3);
        Creeper lit = EntityType.CREEPER.create(level, null);
        lit.setPos(-33.5, 1, 32.5);
        lit.ignite();
        level.addFreshEntity(lit);
        int report = Integer.getInteger("skein.world.reportTick", 200);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> {
            if (e.getServer().getTickCount() != report) return;
            System.out.println(digest(level, report));
            for (ServerPlayer player : level.players()) {
                System.out.printf("Player %s sees %d entities; sent %d packets, digest %016x%n", player.getGameProfile().name(),
                        level.getChunkSource().chunkMap.entitiesSeenBy(player).size(), player.packetsReceived, player.receivedDigest);
            }
        });
    }

    /** The blocks left from y 0 to 8 within 48 blocks of spawn, and every entity's place, motion and health. */
    static String digest(ServerLevel level, int tick) {
        int blocks = 0;
        long hash = 0;
        for (int x = -48; x < 48; x++) {
            for (int z = -48; z < 48; z++) {
                for (int y = 0; y <= 8; y++) {
                    if (level.getBlockState(new BlockPos(x, y, z)).isAir()) continue;
                    blocks++;
                    hash = hash * 31 + new BlockPos(x, y, z).asLong() * 17 + level.getBlockState(new BlockPos(x, y, z)).toString().hashCode();
                }
            }
        }
        List<String> entities = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            entities.add(entity.getClass().getSimpleName() + " " + entity.position() + " " + entity.getDeltaMovement()
                    + (entity instanceof LivingEntity living ? " " + living.getHealth() : ""));
        }
        entities.sort(null);
        return String.format("World at tick %d: %d blocks near spawn, %d entities; digest %016x", tick, blocks,
                entities.size(), hash * 31 + entities.hashCode());
    }
}
