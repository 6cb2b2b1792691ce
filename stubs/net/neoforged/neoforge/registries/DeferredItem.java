// Stand-in for NeoForge's DeferredItem: an item that exists once the item registry has been filled.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class DeferredItem<T extends Item> implements Supplier<T> {
    private final ResourceLocation id;

    DeferredItem(ResourceLocation id) {
        this.id = id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Item item = BuiltInRegistries.ITEM.get(id);
        // NeoForge throws NullPointerException for an unbound item instead.
        if (item == null) {
            throw new IllegalStateException("Item " + id + " is not registered yet");
        }
        return (T) item;
    }
}
