// Stand-in for NeoForge's IPayloadContext: who a payload came from or went to, and its main-thread queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server, the player who sent the payload; on the client, the player who received it. */
    Player player();

    /** The stand-in runs on one thread, so the work runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        return CompletableFuture.runAsync(task, Runnable::run);
    }
}
