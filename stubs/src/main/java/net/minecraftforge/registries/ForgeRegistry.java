// Stand-in for Forge's ForgeRegistry: values by id, and ids by value.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> {
    private final ResourceKey<Registry<V>> registryKey;
    private final Map<ResourceLocation, V> values = new HashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

    ForgeRegistry(ResourceKey<Registry<V>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<Registry<V>> getRegistryKey() {
        return registryKey;
    }

    public ResourceLocation getKey(V value) {
        return keys.get(value);
    }

    public boolean containsKey(ResourceLocation key) {
        return values.containsKey(key);
    }

    public V getValue(ResourceLocation key) {
        return values.get(key);
    }

    /**
     * An id holds one value: registering it twice fails.
     */
    public void register(ResourceLocation key, V value) {
        if (values.putIfAbsent(key, value) != null) {
            throw new IllegalStateException("Duplicate registration of " + key + " in " + registryKey);
        }
        keys.put(value, key);
    }

    /**
     * Empties the registry before a server loads its mods.
     */
    public void clear() {
        values.clear();
        keys.clear();
    }
}
