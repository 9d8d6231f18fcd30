// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityTypes: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The block-entity types of the stand-in world, registered under minecraft ids. */
public class BlockEntityTypes {
    public static final BlockEntityType<BlockEntity> HOPPER = register("hopper");
    public static final BlockEntityType<BlockEntity> FURNACE = register("furnace");
    public static final BlockEntityType<BlockEntity> BLAST_FURNACE = register("blast_furnace");
    public static final BlockEntityType<BlockEntity> SMOKER = register("smoker");
    public static final BlockEntityType<BlockEntity> BREWING_STAND = register("brewing_stand");
    public static final BlockEntityType<BlockEntity> CAMPFIRE = register("campfire");
    public static final BlockEntityType<BlockEntity> BEEHIVE = register("beehive");
    public static final BlockEntityType<BlockEntity> SHULKER_BOX = register("shulker_box");
    public static final BlockEntityType<BlockEntity> CRAFTER = register("crafter");
    public static final BlockEntityType<BlockEntity> ENCHANTING_TABLE = register("enchanting_table");
    public static final BlockEntityType<BlockEntity> SKULL = register("skull");
    public static final BlockEntityType<BlockEntity> SIGN = register("sign");
    public static final BlockEntityType<BlockEntity> HANGING_SIGN = register("hanging_sign");
    public static final BlockEntityType<BlockEntity> BEACON = register("beacon");
    public static final BlockEntityType<BlockEntity> CONDUIT = register("conduit");
    public static final BlockEntityType<BlockEntity> END_GATEWAY = register("end_gateway");
    public static final BlockEntityType<BlockEntity> BELL = register("bell");
    public static final BlockEntityType<BlockEntity> STRUCTURE_BLOCK = register("structure_block");
    public static final BlockEntityType<BlockEntity> PISTON = register("piston");

    private static BlockEntityType<BlockEntity> register(String name) {
        // Each type is built with no block-entity factory and no set of valid blocks, unlike
        // Minecraft, whose registered types carry both to create block entities and check them
        // against the block.
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), new BlockEntityType<>());
    }
}
