// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.dolphin.Dolphin;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

/** A kind of entity: its name, category, size and factory; registered under its name. Compared by identity. */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", ItemEntity.class, ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = new EntityType<>("falling_block", FallingBlockEntity.class, FallingBlockEntity::new, MobCategory.MISC, 0.98f, 0.98f);
    public static final EntityType<PrimedTnt> TNT = new EntityType<>("tnt", PrimedTnt.class, PrimedTnt::new, MobCategory.MISC, 0.98f, 0.98f);
    public static final EntityType<ItemFrame> ITEM_FRAME = new EntityType<>("item_frame", ItemFrame.class, ItemFrame::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<Snowball> SNOWBALL = new EntityType<>("snowball", Snowball.class, Snowball::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<ThrownEgg> EGG = new EntityType<>("egg", ThrownEgg.class, ThrownEgg::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = new EntityType<>("ender_pearl", ThrownEnderpearl.class, ThrownEnderpearl::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<LargeFireball> FIREBALL = new EntityType<>("fireball", LargeFireball.class, LargeFireball::new, MobCategory.MISC, 1.0f, 1.0f);
    public static final EntityType<Creeper> CREEPER = new EntityType<>("creeper", Creeper.class, Creeper::new, MobCategory.MONSTER, 0.6f, 1.7f);
    public static final EntityType<Villager> VILLAGER = new EntityType<>("villager", Villager.class, Villager::new, MobCategory.MISC, 0.6f, 1.95f);
    public static final EntityType<Allay> ALLAY = new EntityType<>("allay", Allay.class, Allay::new, MobCategory.CREATURE, 0.35f, 0.6f);
    public static final EntityType<Entity> EXPERIENCE_ORB = new EntityType<>("experience_orb", Entity.class, Entity::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<Entity> ENDER_DRAGON = new EntityType<>("ender_dragon", Entity.class, Entity::new, MobCategory.MONSTER, 16.0f, 8.0f);
    public static final EntityType<Dolphin> DOLPHIN = new EntityType<>("dolphin", Dolphin.class, Dolphin::new, MobCategory.WATER_CREATURE, 0.9f, 0.6f);
    /** Players are made by the server, not by this type. */
    public static final EntityType<Player> PLAYER = new EntityType<>("player", Player.class, null, MobCategory.MISC, 0.6f, 1.8f);

    private final String name;
    private final Class<? extends T> baseClass;
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final Holder<EntityType<?>> holder = Holder.direct(this);

    public EntityType(String name, Class<? extends T> baseClass, EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.name = name;
        this.baseClass = baseClass;
        this.factory = factory;
        this.category = category;
        this.dimensions = new EntityDimensions(width, height);
        BuiltInRegistries.ENTITY_TYPE.register(Identifier.tryParse(name), this);
    }

    /** A new entity of this type in the level, or null for a type the server makes itself. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public Holder<EntityType<?>> builtInRegistryHolder() {
        return holder;
    }

    /** The entity as this type, when it is of this exact type. */
    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity != null && entity.getType() == this ? (T) entity : null;
    }

    @Override
    public Class<? extends Entity> getBaseClass() {
        return baseClass;
    }

    @Override
    public String toString() {
        return name;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
