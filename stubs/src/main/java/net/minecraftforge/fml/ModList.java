// Stand-in for Forge's ModList: which mods the server loaded.
package net.minecraftforge.fml;

import java.util.Set;

public final class ModList {
    private static ModList current;

    private final Set<String> loaded;

    private ModList(Set<String> loaded) {
        this.loaded = Set.copyOf(loaded);
    }

    static void set(Set<String> loaded) {
        current = new ModList(loaded);
    }

    public static ModList get() {
        return current;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
