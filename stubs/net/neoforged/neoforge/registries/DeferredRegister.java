// Stand-in for NeoForge's DeferredRegister for items: collects item factories and registers them when
// the item RegisterEvent reaches the mod bus.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister {
    private DeferredRegister() {
    }

    public static Items createItems(String modId) {
        return new Items(modId);
    }

    public static final class Items {
        private final String modId;
        private final Map<ResourceLocation, Supplier<? extends Item>> entries = new LinkedHashMap<>();

        private Items(String modId) {
            this.modId = modId;
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory, Item.Properties properties) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(modId, name);
            // A repeated name replaces the earlier factory in this stub, whereas NeoForge's
            // DeferredRegister throws on a duplicate registration.
            entries.put(id, () -> factory.apply(properties));
            return new DeferredItem<>(id);
        }

        public void register(IEventBus modBus) {
            modBus.addListener(RegisterEvent.class, event -> {
                if (event.getRegistry() == BuiltInRegistries.ITEM) {
                    entries.forEach((id, factory) -> BuiltInRegistries.ITEM.register(id, factory.get()));
                }
            });
        }
    }
}
