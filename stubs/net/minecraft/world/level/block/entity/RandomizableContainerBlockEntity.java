// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/** A container whose contents come from a loot table the first time anyone looks inside. */
public class RandomizableContainerBlockEntity extends BlockEntity {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;
    private final ItemStack[] items;

    public RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState, int size) {
        super(type, pos, blockState);
        this.items = new ItemStack[size];
        java.util.Arrays.fill(this.items, ItemStack.EMPTY);
    }

    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    /** Rolls the loot table once; the stand-in has no loot, so rolling only uses the table up. */
    public void unpackLootTable(Player player) {
        if (this.lootTable != null) {
            this.lootTable = null;
        }
    }

    public int getContainerSize() {
        return this.items.length;
    }

    public boolean isEmpty() {
        this.unpackLootTable(null);
        for (ItemStack item : this.items) {
            if (!item.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public ItemStack getItem(int slot) {
        this.unpackLootTable(null);
        return this.items[slot];
    }

    /** Takes up to amount items out of the slot. */
    public ItemStack removeItem(int slot, int amount) {
        this.unpackLootTable(null);
        ItemStack stack = this.items[slot];
        int count = Math.min(amount, stack.getCount());
        if (count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.copy();
        taken.setCount(count);
        stack.setCount(stack.getCount() - count);
        if (stack.isEmpty()) {
            this.items[slot] = ItemStack.EMPTY;
        }
        return taken;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        this.unpackLootTable(null);
        ItemStack taken = this.items[slot];
        this.items[slot] = ItemStack.EMPTY;
        return taken;
    }

    public void setItem(int slot, ItemStack stack) {
        this.unpackLootTable(null);
        this.items[slot] = stack;
    }
}
