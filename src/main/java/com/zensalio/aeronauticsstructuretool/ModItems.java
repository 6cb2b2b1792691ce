/*
 * Declares the two magnetic gun items in a deferred register that the mod constructor attaches to
 * the mod bus. It also lets other code tell the creative variant apart by item identity.
 */
package com.zensalio.aeronauticsstructuretool;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's items. The standard magnetic gun wears out while it drags; the creative one does not.
 */
public final class ModItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("create_aeronautics_toolgun");

    /**
     * A durability of 2400 makes the stack damageable up to 2400 points. The creative item gets no
     * durability, so it never wears.
     */
    public static final DeferredItem<Item> MAGNETIC_GUN = ITEMS.registerItem(
            "magnetic_gun", Item::new, new Item.Properties().durability(2400));
    public static final DeferredItem<Item> CREATIVE_MAGNETIC_GUN = ITEMS.registerItem(
            "creative_magnetic_gun", Item::new, new Item.Properties());

    private ModItems() {
    }

    static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    public static boolean isCreativeMagneticGun(ItemStack stack) {
        return stack.is(CREATIVE_MAGNETIC_GUN.get());
    }
}
