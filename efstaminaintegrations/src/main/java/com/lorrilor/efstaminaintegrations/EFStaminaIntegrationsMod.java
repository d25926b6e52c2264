/*
 * Forge mod entry point. The loader runs its constructor once. It registers a common config spec,
 * then subscribes a registry handler instance to the mod event bus so it can receive registration
 * events, and logs a warning-level startup line.
 */
package com.lorrilor.efstaminaintegrations;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(EFStaminaIntegrationsMod.MODID)
public class EFStaminaIntegrationsMod {
    public static final String MODID = "efstaminaintegrations";
    static final Logger LOGGER = LogUtils.getLogger();

    public EFStaminaIntegrationsMod(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.COMMON, ModConfigValues.SPEC);
        var bus = context.getModEventBus();
        // An instance rather than the class is registered, so the handler's non-static methods
        // receive the events.
        bus.register(new NightfallRegistryFixes());
        LOGGER.warn("[EFSI_HELLO] Mod loaded. Nightfall arts stamina integration active.");
    }
}
