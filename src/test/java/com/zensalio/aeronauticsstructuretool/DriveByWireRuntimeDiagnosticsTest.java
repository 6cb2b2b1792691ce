/*
 * Runs a server with one logged-in player and puts linked-controller stacks carrying a hub
 * position in both hands. It then ticks and checks the captured log. Each controller must be
 * reported once when first seen and once when it leaves the hand, and the main-hand hub's signals
 * must be read once. The repeated ticks are what give "once" its meaning, since nothing changes
 * between them.
 */
package com.zensalio.aeronauticsstructuretool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import host.ExampleHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriveByWireRuntimeDiagnosticsTest {
    private static final ResourceLocation LINKED_CONTROLLER = ResourceLocation.fromNamespaceAndPath("create", "linked_controller");

    /**
     * Builds a stack whose custom data holds the hub position, packed as a long under the given
     * key. When the item lookup yields null, a plain item is registered under the controller id so
     * that a stack can still be made.
     */
    private static ItemStack controllerFor(String key, BlockPos hub) {
        Item item = BuiltInRegistries.ITEM.get(LINKED_CONTROLLER);
        if (item == null) {
            item = BuiltInRegistries.ITEM.register(LINKED_CONTROLLER, new Item(new Item.Properties()));
        }
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = new CompoundTag();
        tag.putLong(key, hub.asLong());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Test
    void heldControllerIsLoggedOnceWhenSeenAndOnceWhenCleared(@TempDir Path gameDir) throws Exception {
        ExampleHost.loadMod();
        MinecraftServer server = ExampleHost.startServer(gameDir);
        ServerPlayer player = ExampleHost.logIn(server, "Pilot");
        BlockPos hub = new BlockPos(12, 70, -3);
        try (LogCapture log = new LogCapture()) {
            // The main and off hands use different keys, DriveByWireHub and Hub, so both spellings
            // of the hub entry are exercised.
            player.setItemInHand(InteractionHand.MAIN_HAND, controllerFor("DriveByWireHub", hub));
            player.setItemInHand(InteractionHand.OFF_HAND, controllerFor("Hub", new BlockPos(1, 2, 3)));
            for (int tick = 0; tick < 5; tick++) {
                ExampleHost.tick(server);
            }
            // Emptying the main hand and ticking twice must log the clear once, naming the hub it
            // held.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            ExampleHost.tick(server);
            ExampleHost.tick(server);

            assertEquals(1, log.count("controller observed: player=Pilot hand=main_hand hub=" + hub));
            assertEquals(1, log.count("controller observed: player=Pilot hand=off_hand hub=" + new BlockPos(1, 2, 3)));
            assertEquals(1, log.count("controller cleared: player=Pilot hand=main_hand previousHub=" + hub));
            // The hub signals come from another mod, absent here: the first read logs empty signals.
            assertEquals(1, log.count("hub signals: player=Pilot hand=main_hand hub=" + hub + " signals={}"));
        }
        // The server stops after the capture has closed, so shutdown output goes to the restored
        // error stream.
        server.stopServer();
    }
}
