// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/** The game's registries; each is filled by the static initialiser of the class holding its entries. */
public final class BuiltInRegistries {
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>();
    public static final MappedRegistry<Fluid> FLUID = new MappedRegistry<>();
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>();
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>();

    static {
        // Loading the entry holders here means a reader sees every entry whichever class loads
        // first. A holder already loading on this thread is left to finish on its own.
        for (String holder : new String[] {
                "net.minecraft.world.level.material.Fluids",
                "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.level.block.entity.BlockEntityTypes",
                "net.minecraft.world.entity.EntityType"}) {
            try {
                Class.forName(holder, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    private BuiltInRegistries() {
    }
}
