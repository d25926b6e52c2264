// Stand-in for Minecraft 1.20.1's ItemStack: one item, or nothing.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean m_41619_() {
        return item == null;
    }

    public Item m_41720_() {
        return item;
    }
}
