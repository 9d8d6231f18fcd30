// Stand-in world content: the entities of the stand-in world, from the settings; not the game's code.
package host;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Settings (system properties), each a count: {@code skein.world.items} dropped items (default 400)
 * and {@code skein.world.snowballs} thrown snowballs (default 40) south of spawn,
 * {@code skein.world.mobs} villagers (default 120) north of it, {@code skein.world.players} players
 * (default 1) at spawn, and {@code skein.world.throwers} throwers (default 0). They are spread
 * {@code skein.world.entityRadius} blocks around spawn (default 80), and the chunks they stand in,
 * with three more around them, are kept loaded. Everything falls or flies from where it starts.
 */
public final class WorldEntities {
    /** A mob that throws a snowball every tick and then finds it in its level by id to own it. */
    public static final EntityType<Thrower> THROWER =
            new EntityType<>("host:thrower", Thrower.class, Thrower::new, MobCategory.MISC, 0.6f, 1.7f);

    private WorldEntities() {
    }

    /** Spawns the content into the level and returns it in spawn order. */
    public static List<Entity> spawn(ServerLevel level) {
        int radius = Integer.getInteger("skein.world.entityRadius", 80);
        level.getChunkSource().addTicketWithRadius(TicketType.START, new ChunkPos(0, 0), (radius + 15) / 16 + 3);
        level.getServer().runAllTasks();
        List<Entity> spawned = new ArrayList<>();
        // Items 5 blocks apart in rows south of z = -16, dropped from 2 to 20 blocks up.
        int columns = 2 * radius / 5;
        for (int i = 0; i < Integer.getInteger("skein.world.items", 400); i++) {
            ItemEntity item = new ItemEntity(level, -radius + 2.5 + 5 * (i % columns), 2 + 3 * (i % 7),
                    -radius + 2.5 + 5 * (i / columns), new ItemStack("cobblestone", 1 + i % 64));
            add(level, item, spawned);
        }
        // Snowballs thrown east between the item rows, 30 blocks up.
        for (int i = 0; i < Integer.getInteger("skein.world.snowballs", 40); i++) {
            Snowball snowball = new Snowball(EntityType.SNOWBALL, level);
            snowball.setPos(-radius + 10 + 7 * (i % 16), 30, -radius + 5 * (i / 16));
            snowball.setDeltaMovement(new Vec3(0.25, 0.3, 0.01 * (i % 5)));
            add(level, snowball, spawned);
        }
        // Villagers 4 blocks apart in rows north of z = 16, dropped from 2 to 10 blocks up.
        for (int i = 0; i < Integer.getInteger("skein.world.mobs", 120); i++) {
            Villager villager = new Villager(EntityType.VILLAGER, level);
            villager.setPos(-radius + 2 + 4 * (i % (radius / 2)), 2 + 2 * (i % 5), 18 + 4 * (i / (radius / 2)));
            add(level, villager, spawned);
        }
        for (int i = 0; i < Integer.getInteger("skein.world.players", 1); i++) {
            ServerPlayer player = new ServerPlayer(level, new GameProfile(new UUID(0L, i), "Player" + i));
            player.setPos(0.5 + 2 * i, 1, 0.5);
            add(level, player, spawned);
        }
        for (int i = 0; i < Integer.getInteger("skein.world.throwers", 0); i++) {
            Thrower thrower = new Thrower(THROWER, level);
            thrower.setPos(radius - 20.5 + 2 * i, 1, 20.5);
            add(level, thrower, spawned);
        }
        return spawned;
    }

    private static void add(ServerLevel level, Entity entity, List<Entity> spawned) {
        level.addFreshEntity(entity);
        spawned.add(entity);
    }

    /**
     * Like a mod's mob that takes the entity it spawned back from its level: a spawn that has not
     * entered the level yet makes its tick throw.
     */
    public static class Thrower extends Mob {
        public Thrower(EntityType<? extends Thrower> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }

        @Override
        public void tick() {
            super.tick();
            Snowball snowball = new Snowball(EntityType.SNOWBALL, level());
            snowball.setPos(getX(), getY() + 1.5, getZ());
            snowball.setDeltaMovement(new Vec3(0.3, 0.2, 0.0));
            level().addFreshEntity(snowball);
            Projectile thrown = (Projectile) ((ServerLevel) level()).getEntities().get(snowball.getId());
            thrown.setOwner(this);
        }
    }
}
