// Stand-in for Forge's RegisterEvent: posted on each mod's bus once per registry.
package net.minecraftforge.registries;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.getRegistryKey();
    }

    /**
     * Runs the consumer only when this event is for that registry.
     */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(registry.getRegistryKey())) {
            consumer.accept(((ForgeRegistry<T>) registry)::register);
        }
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation key, T value);
    }
}
