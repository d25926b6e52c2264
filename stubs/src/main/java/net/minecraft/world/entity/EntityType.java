// Stand-in for Minecraft 1.20.1's EntityType: its id lives in ForgeRegistries.ENTITY_TYPES.
package net.minecraft.world.entity;

import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    /**
     * entity.namespace.path, from the id this type is registered under.
     */
    public String m_20675_() {
        return "entity." + ForgeRegistries.ENTITY_TYPES.getKey(this).toString().replace(':', '.').replace('/', '.');
    }
}
