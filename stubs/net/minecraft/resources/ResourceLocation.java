// Stand-in for Minecraft's ResourceLocation: a "namespace:path" id compared by value.
package net.minecraft.resources;

public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Namespace may use [a-z0-9_.-]; path may also use '/'. Anything else is rejected. */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]*") || !path.matches("[a-z0-9_./-]*")) {
            throw new IllegalArgumentException("Invalid resource location: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    /** "namespace:path"; without a colon the namespace is "minecraft". */
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        // An empty namespace before the colon stays empty here; Minecraft reads ":path" as
        // "minecraft:path".
        return colon < 0
                ? fromNamespaceAndPath("minecraft", id)
                : fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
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
