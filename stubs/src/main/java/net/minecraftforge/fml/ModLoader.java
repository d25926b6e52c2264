// Stand-in for Forge's mod loading on a server: mods.toml, the @Mod class, its subscribers,
// the registries and the config files.
package net.minecraftforge.fml;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    /**
     * Loaded beside the mods found on the class path, unless left out. Epic Fight and Nightfall
     * (efn) are the stand-ins in stubs/.
     */
    public static final Set<String> STAND_IN_MODS = Set.of("minecraft", "forge", "epicfight", "efn");
    private static final List<String> VANILLA_ITEMS = List.of("minecraft:iron_sword");
    private static final List<String> VANILLA_ENTITY_TYPES = List.of("minecraft:player", "minecraft:zombie");
    private static final List<String> NIGHTFALL_ITEMS = List.of("efn:yamato", "efn:yamato_end", "efn:murasama", "efn:hf_blade");
    private static final List<String> NIGHTFALL_ENTITY_TYPES = List.of(
            "efn:summoned_sword", "efn:judgementcut_normal", "efn:judgementcut_perfect", "efn:doppelganger");

    private final Path configDir;
    private final List<FMLJavaModLoadingContext> mods = new ArrayList<>();

    /**
     * Loads every mod whose mods.toml is on the class path, leaving out the given mod ids.
     */
    public ModLoader(Path gameDir, Set<String> without, IEventBus forgeBus) throws Exception {
        configDir = gameDir.resolve("config");
        Map<String, Path> roots = new LinkedHashMap<>();
        for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/mods.toml"))) {
            Path modsToml = toPath(url.toURI());
            Config toml = new TomlParser().parse(Files.readString(modsToml));
            for (Config mod : toml.<List<Config>>get("mods")) {
                roots.put(mod.get("modId"), modsToml.getParent().getParent());
            }
        }
        Set<String> loaded = new HashSet<>(STAND_IN_MODS);
        loaded.addAll(roots.keySet());
        loaded.removeAll(without);
        ModList.set(loaded);

        for (Map.Entry<String, Path> mod : roots.entrySet()) {
            if (loaded.contains(mod.getKey())) {
                mods.add(construct(mod.getKey(), mod.getValue(), forgeBus));
            }
        }

        // Forge fills its registries from what each loaded mod registers; this stub registers only
        // the fixed ids listed above, plus the efn ids when efn is loaded.
        ForgeRegistries.ITEMS.clear();
        ForgeRegistries.ENTITY_TYPES.clear();
        registerAll(VANILLA_ITEMS, VANILLA_ENTITY_TYPES);
        if (loaded.contains("efn")) {
            registerAll(NIGHTFALL_ITEMS, NIGHTFALL_ENTITY_TYPES);
        }
        for (FMLJavaModLoadingContext mod : mods) {
            // Forge posts RegisterEvent once for each of its registries, not only for these two.
            mod.getModEventBus().post(new RegisterEvent(ForgeRegistries.ITEMS));
            mod.getModEventBus().post(new RegisterEvent(ForgeRegistries.ENTITY_TYPES));
        }

        loadConfigs(ModConfigEvent.Loading::new);
    }

    public List<FMLJavaModLoadingContext> getMods() {
        return mods;
    }

    /**
     * Re-reads every config file and posts ModConfigEvent.Reloading for it.
     */
    public void reload() {
        // Forge posts Reloading when it sees a config file change on disk, not on a call like this
        // one.
        loadConfigs(ModConfigEvent.Reloading::new);
    }

    private void loadConfigs(Function<ModConfig, ModConfigEvent> event) {
        for (FMLJavaModLoadingContext mod : mods) {
            for (ModConfig config : mod.getConfigs()) {
                // Every config type goes in the game's config folder here; Forge keeps SERVER
                // configs in each world's serverconfig folder instead.
                config.getSpec().load(configDir.resolve(config.getFileName()));
                mod.getModEventBus().post(event.apply(config));
            }
        }
    }

    private static Path toPath(URI uri) throws Exception {
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
            }
        }
        return Path.of(uri);
    }

    /**
     * Constructs the mod's @Mod class and registers its @Mod.EventBusSubscriber classes, all found
     * in the jar or folder that holds its mods.toml.
     */
    private static FMLJavaModLoadingContext construct(String modId, Path root, IEventBus forgeBus) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, ModLoader.class.getClassLoader()));
            }
        }
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                type.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? context.getModEventBus() : forgeBus).register(type);
            }
        }
        return context;
    }

    private static void registerAll(List<String> items, List<String> entityTypes) {
        items.forEach(id -> ForgeRegistries.ITEMS.register(ResourceLocation.m_135820_(id), new Item(new Item.Properties())));
        entityTypes.forEach(id -> ForgeRegistries.ENTITY_TYPES.register(ResourceLocation.m_135820_(id), new EntityType<>()));
    }
}
