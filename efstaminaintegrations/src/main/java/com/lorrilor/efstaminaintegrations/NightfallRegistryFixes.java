/*
 * Registers a bare placeholder item under the "efn" namespace during item registration. It does so
 * only when that mod is loaded and the id is not already taken.
 */
package com.lorrilor.efstaminaintegrations;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class NightfallRegistryFixes {
    private static final String NIGHTFALL_MOD_ID = "efn";
    private static final ResourceLocation HF_INGOT_B_ID = new ResourceLocation(NIGHTFALL_MOD_ID, "hf_ingot_b");

    @SubscribeEvent
    public void onRegister(RegisterEvent event) {
        // The registration event fires once per registry, so every non-item registry returns here.
        // A game without the efn mod also skips the placeholder.
        if (!event.getRegistryKey().equals(ForgeRegistries.Keys.ITEMS) || !ModList.get().isLoaded(NIGHTFALL_MOD_ID)) {
            return;
        }

        event.register(ForgeRegistries.Keys.ITEMS, helper -> {
            // An id that is already present is left alone, so the same id is never registered
            // twice.
            if (ForgeRegistries.ITEMS.containsKey(HF_INGOT_B_ID)) {
                return;
            }

            // Default properties give a plain item with no behaviour of its own.
            helper.register(HF_INGOT_B_ID, new Item(new Item.Properties()));
            EFStaminaIntegrationsMod.LOGGER.warn("[EFSI_NIGHTFALL_FIX] Registered placeholder item {} to prevent client inventory crash.", HF_INGOT_B_ID);
        });
    }
}
