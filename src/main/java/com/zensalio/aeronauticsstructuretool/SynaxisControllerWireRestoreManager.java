package com.zensalio.aeronauticsstructuretool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Retries the Synaxis controller wires a blueprint load could not create right away, because the
 * source did not offer the channel yet or the connection call answered neither OK nor EXISTS.
 * Each queued batch is retried at the end of every tick of its level, the same way the load does
 * it: the source must offer the channel first, then ControllerWireNetworkManager.createConnection
 * runs and its result text is checked for "OK" (created) or "EXISTS" (already there); both end the
 * retry for that wire. Clients are resynced once per tick, only when a wire was created. A batch
 * that still has wires after MAX_ATTEMPTS ticks is dropped with a warning. Synaxis is optional:
 * without it (or with a version lacking the call) a warning is logged once and all queued work is
 * dropped, and later batches are ignored.
 */
public final class SynaxisControllerWireRestoreManager {
    private static final String MANAGER_CLASS = "com.verr1.synaxis.foundation.controllerwire.ControllerWireNetworkManager";
    private static final String PACKETS_CLASS = "com.verr1.synaxis.foundation.network.SynaxisPackets";
    private static final int MAX_ATTEMPTS = 100;

    private final Map<ServerLevel, List<PendingBatch>> pending = new HashMap<>();
    private Method createConnection;
    private boolean synaxisUnavailable;

    /**
     * One controller wire between two world positions (plot positions of the loaded sub-levels).
     */
    public record PendingConnection(BlockPos sourceWorldPos, BlockPos sinkWorldPos, Direction direction, String channel) {
    }

    private static final class PendingBatch {
        private final String blueprintName;
        private final List<PendingConnection> connections;
        private final int requested;
        private int restored;
        private int existing;
        private int failed;
        private int attempts;

        private PendingBatch(String blueprintName, List<PendingConnection> connections) {
            this.blueprintName = blueprintName;
            this.connections = connections;
            this.requested = connections.size();
        }
    }

    /**
     * Queues wires of one blueprint load for retrying from the next tick on. An empty list queues
     * nothing.
     */
    public void queue(ServerLevel level, String blueprintName, List<PendingConnection> connections) {
        if (synaxisUnavailable || connections == null || connections.isEmpty()) {
            return;
        }
        List<PendingConnection> copy = new ArrayList<>();
        for (PendingConnection connection : connections) {
            if (connection != null) {
                copy.add(connection);
            }
        }
        if (!copy.isEmpty()) {
            pending.computeIfAbsent(level, key -> new ArrayList<>()).add(new PendingBatch(blueprintName, copy));
        }
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !pending.containsKey(level)) {
            return;
        }
        Method connect = resolveCreateConnection();
        if (connect == null) {
            return;
        }

        // Taken out while worked on; anything queued meanwhile is merged back behind the survivors.
        List<PendingBatch> batches = pending.remove(level);
        List<PendingBatch> remaining = new ArrayList<>();
        int createdThisTick = 0;
        for (PendingBatch batch : batches) {
            createdThisTick += retryBatch(level, connect, batch);
            batch.attempts++;
            if (batch.connections.isEmpty()) {
                AeronauticsStructureToolMod.LOGGER.info(
                        "Synaxis controller-wire retry finished: blueprint='{}' requested={} restored={} existing={} failed={} ticks={}",
                        new Object[]{batch.blueprintName, batch.requested, batch.restored, batch.existing, batch.failed, batch.attempts}
                );
            } else if (batch.attempts >= MAX_ATTEMPTS) {
                AeronauticsStructureToolMod.LOGGER.warn(
                        "Gave up on Synaxis controller wires for blueprint '{}' after {} ticks: requested={} restored={} existing={} failed={} unresolved={}",
                        new Object[]{batch.blueprintName, batch.attempts, batch.requested, batch.restored, batch.existing, batch.failed, batch.connections.size()}
                );
            } else {
                remaining.add(batch);
            }
        }

        if (createdThisTick > 0) {
            syncClients(level);
        }

        List<PendingBatch> queuedMeanwhile = pending.remove(level);
        if (queuedMeanwhile != null) {
            remaining.addAll(queuedMeanwhile);
        }
        if (!remaining.isEmpty() && !synaxisUnavailable) {
            pending.put(level, remaining);
        }
    }

    /**
     * Work queued for an unloading level can never run, so it is dropped with the level.
     */
    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            pending.remove(level);
        }
    }

    /**
     * Tries every wire of the batch once and removes the ones that are done. Returns how many wires
     * were created.
     */
    private static int retryBatch(ServerLevel level, Method connect, PendingBatch batch) {
        int created = 0;
        Iterator<PendingConnection> iterator = batch.connections.iterator();
        while (iterator.hasNext()) {
            PendingConnection connection = iterator.next();
            // The source does not offer the channel yet; it stays queued for the next tick.
            if (!SubLevelFileStore.synaxisSourceHasChannel(level, connection.sourceWorldPos(), connection.channel())) {
                continue;
            }

            Object result;
            try {
                result = connect.invoke(null, level, connection.sourceWorldPos(), connection.sinkWorldPos(),
                        connection.direction(), connection.channel());
            } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException exception) {
                // A call that throws would most likely throw again, so the wire is not retried.
                batch.failed++;
                iterator.remove();
                AeronauticsStructureToolMod.LOGGER.warn(
                        "Synaxis controller-wire retry failed for blueprint '{}' from {} to {}",
                        new Object[]{batch.blueprintName, connection.sourceWorldPos(), connection.sinkWorldPos(), exception}
                );
                continue;
            }

            // Same reading as the load: OK is checked first; null or any other text is retried.
            String resultName = result == null ? "" : result.toString();
            if (resultName.contains("OK")) {
                batch.restored++;
                created++;
                iterator.remove();
            } else if (resultName.contains("EXISTS")) {
                batch.existing++;
                iterator.remove();
            }
        }
        return created;
    }

    /**
     * The cached createConnection method, or null when Synaxis is not there; in that case the
     * queues are dropped and a warning is logged the first time.
     */
    private Method resolveCreateConnection() {
        if (createConnection != null) {
            return createConnection;
        }
        try {
            Class<?> managerClass = Class.forName(MANAGER_CLASS);
            createConnection = managerClass.getMethod("createConnection", Level.class, BlockPos.class, BlockPos.class, Direction.class, String.class);
            return createConnection;
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError exception) {
            markUnavailable(exception);
            return null;
        }
    }

    private void markUnavailable(Throwable cause) {
        if (!synaxisUnavailable) {
            int dropped = 0;
            for (List<PendingBatch> batches : pending.values()) {
                for (PendingBatch batch : batches) {
                    dropped += batch.connections.size();
                }
            }
            AeronauticsStructureToolMod.LOGGER.warn(
                    "Synaxis controller wires cannot be restored ({}); dropping {} queued connections",
                    cause.toString(),
                    dropped
            );
        }
        synaxisUnavailable = true;
        pending.clear();
    }

    private static void syncClients(ServerLevel level) {
        try {
            Class<?> packetsClass = Class.forName(PACKETS_CLASS);
            packetsClass.getMethod("syncControllerWireInDimension", ServerLevel.class).invoke(null, level);
        } catch (ReflectiveOperationException | LinkageError exception) {
            AeronauticsStructureToolMod.LOGGER.warn(
                    "Failed to resync Synaxis controller wires in {}",
                    level.dimension().location(),
                    exception
            );
        }
    }
}
