// Stand-in for Minecraft 1.20.1's ResourceLocation: a namespace:path id.
package net.minecraft.resources;

import java.util.regex.Pattern;

public final class ResourceLocation {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!isValid(namespace, path)) {
            // Minecraft throws ResourceLocationException here, not IllegalArgumentException.
            throw new IllegalArgumentException("Invalid resource location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * Parses namespace:path, or a path alone as minecraft:path; null when invalid.
     */
    public static ResourceLocation m_135820_(String text) {
        int colon = text.indexOf(':');
        // A leading colon leaves an empty namespace and gives null here, whereas Minecraft reads
        // ":path" as minecraft:path.
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        return isValid(namespace, path) ? new ResourceLocation(namespace, path) : null;
    }

    private static boolean isValid(String namespace, String path) {
        return NAMESPACE.matcher(namespace).matches() && PATH.matcher(path).matches();
    }

    public String m_135827_() {
        return namespace;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
