// Stand-in for Forge's ForgeRegistries: the item and entity type registries.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Holds only items and entity types; Forge's class also holds blocks and many more.
 */
public final class ForgeRegistries {
    public static final ForgeRegistry<Item> ITEMS = new ForgeRegistry<>(Keys.ITEMS);
    public static final ForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(Keys.ENTITY_TYPES);

    private ForgeRegistries() {
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Item>> ITEMS = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "item"));
        public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "entity_type"));

        private Keys() {
        }
    }
}
