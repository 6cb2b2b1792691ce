/*
 * Logs, once per change, which players hold a Create linked controller bound to a drive-by-wire
 * hub and what signals that hub reports. After each server level tick, onLevelTick passes each
 * online player's two hands to inspectHeldController. That method compares them against two shared
 * static snapshots, one per player and hand and one per hub. Hub signals are read by reflection
 * through a method that is looked up once and cached. cleanupAbsentPlayers then drops any snapshot
 * not touched in that pass, so entries exist only for current holders and the hubs they point at.
 */
package com.zensalio.aeronauticsstructuretool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Listens on the game event bus and keeps per-player and per-hub snapshots so that controller and
 * hub-signal changes are logged once, when they change, not every tick.
 */
@EventBusSubscriber(modid = "create_aeronautics_toolgun")
public final class DriveByWireRuntimeDiagnostics {

    /**
     * Compared with the item's registry key rendered as a string, so the namespace must be part of
     * it.
     */
    private static final String LINKED_CONTROLLER_ID = "create:linked_controller";
    /**
     * The hub position is stored in custom data as a packed long. This key is checked before the
     * legacy one, so an item carrying both reports this key's position.
     */
    private static final String HUB_KEY = "DriveByWireHub";
    private static final String LEGACY_HUB_KEY = "Hub";

    /**
     * Keyed by player UUID and hand name, e.g. "<uuid>|main_hand". An entry exists only while that
     * hand holds a bound controller.
     */
    private static final Map<String, HeldControllerState> LAST_HELD_CONTROLLER_STATE = new LinkedHashMap<>();
    /**
     * Keyed by dimension id and packed hub position. Holds the last signal map seen, so an equal
     * map on later ticks logs nothing.
     */
    private static final Map<String, Map<String, Integer>> LAST_HUB_SIGNALS = new LinkedHashMap<>();

    private static Method controllerSignalStoreGetSignals;
    /**
     * Once set, no further lookup or call is made for the rest of the run, and every hub reads as
     * having no signals.
     */
    private static boolean reflectionFailed;

    private DriveByWireRuntimeDiagnostics() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Every player's hands are inspected after a server level tick, each against its own level;
        // players and hubs no longer seen are then dropped, so a snapshot lives while it is observed.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Set<UUID> seenPlayers = new HashSet<>();
        Set<String> seenHubKeys = new HashSet<>();
        // The server-wide player list is used, so players in other dimensions are checked too,
        // each with their own level rather than the ticking one.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            seenPlayers.add(player.getUUID());
            inspectHeldController(player.serverLevel(), player, player.getMainHandItem(), "main_hand", seenHubKeys);
            inspectHeldController(player.serverLevel(), player, player.getOffhandItem(), "off_hand", seenHubKeys);
        }
        cleanupAbsentPlayers(seenPlayers, seenHubKeys);
    }

    private static void inspectHeldController(
            ServerLevel level,
            ServerPlayer player,
            ItemStack stack,
            String handName,
            Set<String> seenHubKeys
    ) {
        String stateKey = makeStateKey(player.getUUID(), handName);
        // The hub is read before the item type is checked. Any other item with a hub tag still
        // fails the controller test below.
        BlockPos hubPos = readHubPos(stack);

        // An empty hand, another item or an unbound controller clears that hand's snapshot. The
        // clear is logged only if a snapshot existed, so repeated empty ticks stay silent.
        if (!isLinkedController(stack) || hubPos == null) {
            HeldControllerState previous = LAST_HELD_CONTROLLER_STATE.remove(stateKey);
            if (previous != null) {
                AeronauticsStructureToolMod.LOGGER.info(
                        "DriveByWire runtime controller cleared: player={} hand={} previousHub={}",
                        player.getGameProfile().getName(),
                        handName,
                        previous.hubPos()
                );
            }
            return;
        }

        HeldControllerState current = new HeldControllerState(
                player.getUUID(),
                player.getGameProfile().getName(),
                handName,
                hubPos
        );
        // put returns the old value, which is null on first sighting. equals(null) is false, so
        // that sighting is logged. Records compare every component, so a change of hub or player
        // name also logs.
        HeldControllerState previous = LAST_HELD_CONTROLLER_STATE.put(stateKey, current);
        if (!current.equals(previous)) {
            AeronauticsStructureToolMod.LOGGER.info(
                    "DriveByWire runtime controller observed: player={} hand={} hub={} itemCount={}",
                    player.getGameProfile().getName(),
                    handName,
                    hubPos,
                    stack.getCount()
            );
        }

        // Hub snapshots are shared: two players whose controllers name the same hub update one
        // entry, and the log names whichever player saw the change.
        String hubKey = makeHubKey(level, hubPos);
        seenHubKeys.add(hubKey);

        Map<String, Integer> currentSignals = readHubSignals(level, hubPos);
        Map<String, Integer> previousSignals = LAST_HUB_SIGNALS.put(hubKey, currentSignals);
        // A null previous map (first sighting) counts as a change. Map equality ignores the
        // implementation, so an empty Map.of() equals an empty copy.
        if (!Objects.equals(previousSignals, currentSignals)) {
            AeronauticsStructureToolMod.LOGGER.info(
                    "DriveByWire runtime hub signals: player={} hand={} hub={} signals={}",
                    player.getGameProfile().getName(),
                    handName,
                    hubPos,
                    currentSignals
            );
        }
    }

    /**
     * Keys are collected first and removed in a second loop, because removing from the map while
     * iterating its entry set would throw ConcurrentModificationException.
     */
    private static void cleanupAbsentPlayers(Set<UUID> seenPlayers, Set<String> seenHubKeys) {
        List<String> missingStates = new ArrayList<>();
        for (Map.Entry<String, HeldControllerState> entry : LAST_HELD_CONTROLLER_STATE.entrySet()) {
            if (!seenPlayers.contains(entry.getValue().playerId())) {
                missingStates.add(entry.getKey());
            }
        }
        for (String missingState : missingStates) {
            LAST_HELD_CONTROLLER_STATE.remove(missingState);
        }

        List<String> missingHubs = new ArrayList<>();
        // A hub survives only if some held controller pointed at it in this pass. Once dropped,
        // its next sighting logs its signals again.
        for (String hubKey : LAST_HUB_SIGNALS.keySet()) {
            if (!seenHubKeys.contains(hubKey)) {
                missingHubs.add(hubKey);
            }
        }
        for (String missingHub : missingHubs) {
            LAST_HUB_SIGNALS.remove(missingHub);
        }
    }

    private static boolean isLinkedController(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())).equals(LINKED_CONTROLLER_ID);
    }

    private static BlockPos readHubPos(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }

        // copyTag hands back a copy, so reading it leaves the stack alone. A stack without custom
        // data gets CustomData.EMPTY and yields no hub.
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        // The type check demands a long tag, so a hub stored as another numeric type is ignored.
        // BlockPos.of unpacks the form that asLong produces.
        if (tag.contains(HUB_KEY, Tag.TAG_LONG)) {
            return BlockPos.of(tag.getLong(HUB_KEY));
        }
        if (tag.contains(LEGACY_HUB_KEY, Tag.TAG_LONG)) {
            return BlockPos.of(tag.getLong(LEGACY_HUB_KEY));
        }
        return null;
    }

    private static Map<String, Integer> readHubSignals(ServerLevel level, BlockPos hubPos) {
        if (reflectionFailed) {
            return Map.of();
        }

        try {
            // invoke passes null as the receiver, so getSignals must be public, static and take
            // (Level, BlockPos).
            if (controllerSignalStoreGetSignals == null) {
                Class<?> type = Class.forName("edn.stratodonut.drivebywire.compat.ControllerSignalStore");
                controllerSignalStoreGetSignals = type.getMethod("getSignals", Level.class, BlockPos.class);
            }

            // An exception thrown inside getSignals arrives wrapped as InvocationTargetException,
            // a ReflectiveOperationException, so it also disables all later reads.
            Object result = controllerSignalStoreGetSignals.invoke(null, level, hubPos);
            if (result instanceof Map<?, ?> rawMap) {
                Map<String, Integer> copy = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                    // Only String keys with Integer values are kept; other entries are dropped.
                    // The source's iteration order is preserved in the copy.
                    if (entry.getKey() instanceof String key && entry.getValue() instanceof Integer value) {
                        copy.put(key, value);
                    }
                }
                return copy;
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            reflectionFailed = true;
            AeronauticsStructureToolMod.LOGGER.warn(
                    "DriveByWire runtime diagnostics could not read hub signals reflectively",
                    exception
            );
        }

        // Reached after a failure, or when the call returns anything other than a Map, null
        // included.
        return Map.of();
    }

    private static String makeStateKey(UUID playerId, String handName) {
        return playerId + "|" + handName;
    }

    private static String makeHubKey(ServerLevel level, BlockPos hubPos) {
        // The dimension prefix keeps equal positions in different levels apart.
        return level.dimension().location() + "|" + hubPos.asLong();
    }

    private record HeldControllerState(UUID playerId, String playerName, String handName, BlockPos hubPos) {
    }
}
