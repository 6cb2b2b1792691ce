// Stand-in for Minecraft's registry: maps ids to values and values back to ids.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    public <V extends T> V register(ResourceLocation id, V value) {
        // A repeated id replaces the old value here; Minecraft's registries throw on a duplicate
        // key.
        T previous = byId.put(id, value);
        if (previous != null) {
            ids.remove(previous);
        }
        ids.put(value, id);
        return value;
    }

    /** The id of a value, or null when it is not registered. */
    public ResourceLocation getKey(T value) {
        return value == null ? null : ids.get(value);
    }

    /** The value under an id, or null when none is registered. */
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    /** Lookups read the same entries. */
    public Registry<T> asLookup() {
        return this;
    }
}
