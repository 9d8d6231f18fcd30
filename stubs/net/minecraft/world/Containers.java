// Stand-in for Minecraft's net.minecraft.world.Containers: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

public class Containers {
    /** Empties every slot of the container into item entities at pos. */
    public static void dropContents(Level level, BlockPos pos, RandomizableContainerBlockEntity container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.removeItemNoUpdate(slot);
            if (!stack.isEmpty()) {
                Block.popResource(level, pos, stack);
            }
        }
    }
}
