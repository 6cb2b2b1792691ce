package com.zensalio.aeronauticsstructuretool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Retries the Synaxis controller wires a blueprint load could not create right away, at the end of
 * each tick of their level and the same way the load does it: the source must offer the channel
 * first, then a result text holding "OK" (created) or "EXISTS" (already there) ends the retry for
 * that wire. Clients are resynced once per tick when a wire was created. A wire still pending after
 * MAX_ATTEMPTS ticks is dropped with a warning. Without Synaxis a warning is logged once and the
 * queue is dropped.
 */
public final class SynaxisControllerWireRestoreManager {
    /**
     * At 20 ticks per second this is about 5 seconds of retries.
     */
    private static final int MAX_ATTEMPTS = 100;

    /**
     * Keyed by level instance. Each level keeps its own list, in the order the wires were queued.
     */
    private final Map<ServerLevel, List<Pending>> pending = new HashMap<>();
    /**
     * Once set, it is never cleared, so queue ignores all later work for the life of this
     * instance.
     */
    private boolean synaxisUnavailable;

    /**
     * One controller wire between two world positions (plot positions of the loaded sub-levels).
     */
    public record PendingConnection(BlockPos sourceWorldPos, BlockPos sinkWorldPos, Direction direction, String channel) {
    }

    private record Pending(String blueprintName, PendingConnection connection, int attempts) {
    }

    public void queue(ServerLevel level, String blueprintName, List<PendingConnection> connections) {
        if (synaxisUnavailable) {
            return;
        }
        List<Pending> queued = pending.computeIfAbsent(level, key -> new ArrayList<>());
        for (PendingConnection connection : connections) {
            queued.add(new Pending(blueprintName, connection, 0));
        }
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        // Client levels and levels with nothing queued cost only this check.
        if (!(event.getLevel() instanceof ServerLevel level) || !pending.containsKey(level)) {
            return;
        }
        // The list is taken out and only the entries still pending are put back, so a level whose
        // wires are all done no longer has a key.
        List<Pending> queued = pending.remove(level);
        List<Pending> remaining = new ArrayList<>();
        int created = 0;
        try {
            // Looked up by reflection on every tick, so the mod runs without Synaxis. A missing
            // class or method lands in the catch below.
            Class<?> managerClass = Class.forName("com.verr1.synaxis.foundation.controllerwire.ControllerWireNetworkManager");
            Method createConnection = managerClass.getMethod("createConnection", Level.class, BlockPos.class, BlockPos.class, Direction.class, String.class);
            for (Pending entry : queued) {
                PendingConnection connection = entry.connection();
                // When the source does not offer the channel yet, no creation is tried, and the
                // tick counts as a failed attempt.
                if (SubLevelFileStore.synaxisSourceHasChannel(level, connection.sourceWorldPos(), connection.channel())) {
                    Object result = createConnection.invoke(null, level, connection.sourceWorldPos(), connection.sinkWorldPos(), connection.direction(), connection.channel());
                    // A null result becomes empty text, which matches neither name and so counts
                    // as a failure.
                    String resultName = result == null ? "" : result.toString();
                    if (resultName.contains("OK")) {
                        created++;
                        continue;
                    }
                    if (resultName.contains("EXISTS")) {
                        continue;
                    }
                }
                // attempts counts earlier failed ticks. An entry queued with 0 is tried on 100
                // ticks and dropped when the 100th fails.
                if (entry.attempts() + 1 >= MAX_ATTEMPTS) {
                    AeronauticsStructureToolMod.LOGGER.warn("Gave up on Synaxis controller wire for blueprint '{}' from {} to {}",
                            entry.blueprintName(), connection.sourceWorldPos(), connection.sinkWorldPos());
                    continue;
                }
                remaining.add(new Pending(entry.blueprintName(), connection, entry.attempts() + 1));
            }
            // One resync per level per tick, however many wires were created.
            if (created > 0) {
                Class<?> packetsClass = Class.forName("com.verr1.synaxis.foundation.network.SynaxisPackets");
                packetsClass.getMethod("syncControllerWireInDimension", ServerLevel.class).invoke(null, level);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            // invoke wraps an exception thrown inside Synaxis as a ReflectiveOperationException,
            // so that also ends up here. The queues of every level are dropped, including this
            // tick's remaining entries.
            synaxisUnavailable = true;
            pending.clear();
            AeronauticsStructureToolMod.LOGGER.warn("Synaxis controller wires cannot be restored; dropping the queue", exception);
            return;
        }
        if (!remaining.isEmpty()) {
            pending.put(level, remaining);
        }
    }

    /**
     * Work queued for an unloading level can never run, so it is dropped with the level.
     */
    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        // A client level is never a key, so its unload removes nothing.
        pending.remove(event.getLevel());
    }
}
