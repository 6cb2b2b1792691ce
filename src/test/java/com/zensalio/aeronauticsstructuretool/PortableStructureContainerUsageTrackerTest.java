/*
 * Marks and clears container ids as used on the overworld, stops the server, then starts a new one
 * on the same game dir. It checks that only the surviving mark was persisted.
 */
package com.zensalio.aeronauticsstructuretool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.ExampleHost;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortableStructureContainerUsageTrackerTest {

    @Test
    void usageIsKeptInTheOverworldAcrossARestart(@TempDir Path gameDir) throws Exception {
        ExampleHost.loadMod();
        MinecraftServer server = ExampleHost.startServer(gameDir);
        PortableStructureContainerUsageTracker.markUsed(server.overworld(), "crate-1");
        PortableStructureContainerUsageTracker.markUsed(server.overworld(), "crate-2");
        PortableStructureContainerUsageTracker.clearUsed(server.overworld(), "crate-2");
        // A blank id is passed to markUsed. After the restart neither it nor the empty id reads as
        // used.
        PortableStructureContainerUsageTracker.markUsed(server.overworld(), " ");
        server.stopServer();

        // Same game dir, so the restarted server loads what the first one saved.
        MinecraftServer restarted = ExampleHost.startServer(gameDir);
        assertTrue(PortableStructureContainerUsageTracker.isUsed(restarted.overworld(), "crate-1"));
        assertFalse(PortableStructureContainerUsageTracker.isUsed(restarted.overworld(), "crate-2"));
        assertFalse(PortableStructureContainerUsageTracker.isUsed(restarted.overworld(), " "));
        assertFalse(PortableStructureContainerUsageTracker.isUsed(restarted.overworld(), ""));
        restarted.stopServer();
    }
}
