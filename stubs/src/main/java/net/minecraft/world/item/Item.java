// Stand-in for Minecraft 1.20.1's Item: its id lives in ForgeRegistries.ITEMS.
package net.minecraft.world.item;

public class Item {
    public Item(Properties properties) {
    }

    public static class Properties {
    }
}
