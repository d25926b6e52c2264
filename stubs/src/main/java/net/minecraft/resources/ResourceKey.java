// Stand-in for Minecraft 1.20.1's ResourceKey, used here only as the key of a registry.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + location + "]";
    }
}
