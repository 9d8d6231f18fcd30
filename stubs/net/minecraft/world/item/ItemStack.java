// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.item;

/** A count of one named item, up to a stack limit. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air", 0);

    private final String item;
    private int count;

    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public String getItemName() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMaxStackSize() {
        return 64;
    }

    public boolean isEmpty() {
        return this == EMPTY || count <= 0;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
