// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/** The blocks of the stand-in world, registered under minecraft ids. */
public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block VOID_AIR = register("void_air", new Block(Properties.of().air()));
    /**
     * Minecraft's stone has a destroy time of 1.5 and a resistance of 6; this stub gives it one
     * strength value of 6.
     */
    public static final Block STONE = register("stone", new Block(Properties.of().strength(6.0F)));
    public static final Block TNT = register("tnt", new TntBlock(Properties.of()));
    public static final Block TRIPWIRE = register("tripwire", new Block(Properties.of().noRedstoneConductor()));
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook", new Block(Properties.of().noRedstoneConductor()));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new RedStoneWireBlock(Properties.of().noRedstoneConductor()));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new RedstoneTorchBlock(Properties.of().noRedstoneConductor()));
    public static final Block OBSERVER = register("observer", new ObserverBlock(Properties.of().strength(3.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().strength(100.0F).noRedstoneConductor()));
    /**
     * Minecraft makes command blocks unbreakable with a destroy time of -1 and a resistance of
     * 3600000; this stub passes only the single strength value 3600000.
     */
    public static final Block COMMAND_BLOCK = register("command_block", new CommandBlock(Properties.of().strength(3600000.0F), false));
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", new CommandBlock(Properties.of().strength(3600000.0F), false));
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", new CommandBlock(Properties.of().strength(3600000.0F), true));
    public static final Block BUBBLE_COLUMN = register("bubble_column", new Block(Properties.of().noRedstoneConductor()));

    private static <B extends Block> B register(String name, B block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block);
    }
}
