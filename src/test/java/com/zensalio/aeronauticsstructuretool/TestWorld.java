package com.zensalio.aeronauticsstructuretool;

import java.nio.file.Path;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import host.ExampleHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * A booted mod on a stand-in server in a temporary game directory, with one logged-in player who
 * is also the client's player, and helpers to build sub-levels.
 */
final class TestWorld implements AutoCloseable {
    /**
     * Registered once when the class loads and shared by every test.
     */
    static final Block STONE = BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("test", "stone"), new Block());
    static final Block PLANKS = BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("test", "planks"), new Block());

    final Path gameDir;
    MinecraftServer server;
    ServerLevel level;
    ServerPlayer player;

    TestWorld(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        ExampleHost.loadMod();
        start();
    }

    private void start() {
        server = ExampleHost.startServer(gameDir);
        level = server.overworld();
        player = ExampleHost.logIn(server, "Tester");
        // The client's player is the server's player object, so client-side state such as
        // constraint visuals can be checked in the same process.
        Minecraft.getInstance().player = player;
        Minecraft.getInstance().level = new ClientLevel(Level.OVERWORLD);
    }

    /** Saves and stops the server, then starts it again on the same world folder. */
    void restart() {
        server.stopServer();
        // Starting on the same `gameDir` reloads the saved world and its saved data.
        start();
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            ExampleHost.tick(server);
        }
    }

    ServerSubLevelContainer container() {
        return SubLevelContainer.getContainer(level);
    }

    /**
     * A new sub-level whose plot centre sits at the world point, holding a row of stone blocks
     * along +x that starts at the plot centre.
     */
    ServerSubLevel subLevel(double x, double y, double z, int blocks) {
        Pose3d pose = new Pose3d();
        pose.position().set(x, y, z);
        ServerSubLevel subLevel = container().allocateNewSubLevel(pose);
        BlockPos center = subLevel.getPlot().getCenterBlock();
        // Pivoting at the plot centre makes orientation changes turn the sub-level about its
        // centre block.
        subLevel.logicalPose().rotationPoint().set(center.getX(), center.getY(), center.getZ());
        for (int i = 0; i < blocks; i++) {
            level.setBlock(center.offset(i, 0, 0), STONE.defaultBlockState(), 3);
        }
        return subLevel;
    }

    @Override
    public void close() {
        // Some tests stop the server themselves, so it is only stopped here if still running.
        if (server.isRunning()) {
            server.stopServer();
        }
    }
}
