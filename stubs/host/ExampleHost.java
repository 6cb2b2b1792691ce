// Example host: a stand-in for the part NeoForge's loader plays at start (read the mod id, construct the
// mod class with a mod bus, register its @EventBusSubscriber classes, post the registration events) and
// for a dedicated server run on the stand-in server. The tests boot the mod through the same methods.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.SubLevelPhysicsSystem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ExampleHost {
    private static final String METADATA = "META-INF/neoforge.mods.toml";
    private static Object mod;

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        Object constructed = loadMod();
        System.out.println("[host] constructed " + constructed.getClass().getName());
        System.out.println("[host] items: " + BuiltInRegistries.ITEM.getKey(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath(readModId(), "magnetic_gun"))));

        MinecraftServer server = startServer(gameDir);
        System.out.println("[host] server started, LevelEvent.Load posted for the overworld, world folder " + server.getWorldPath());
        ServerPlayer player = logIn(server, "Dev");
        System.out.println("[host] " + player.getGameProfile().getName() + " logged in to " + player.serverLevel().dimension().location());
        for (int tick = 0; tick < 20; tick++) {
            tick(server);
        }
        System.out.println("[host] ticked to game time " + server.overworld().getGameTime() + " (LevelTickEvent.Post and a physics step each tick)");
        server.getPlayerList().remove(player);
        System.out.println("[host] " + player.getGameProfile().getName() + " logged out");
        server.stopServer();
        System.out.println("[host] saved and stopped");
    }

    /** The mod id named in the mod's metadata file. */
    public static String readModId() throws IOException {
        try (InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(METADATA)) {
            if (in == null) {
                throw new IOException(METADATA + " is missing");
            }
            Matcher matcher = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) {
                throw new IOException(METADATA + " names no modId");
            }
            return matcher.group(1);
        }
    }

    /**
     * Loads the mod once per run: constructs its @Mod class with a new mod bus, registers its
     * @EventBusSubscriber classes on the game bus, then posts the registration events on the mod bus.
     */
    public static synchronized Object loadMod() throws Exception {
        if (mod != null) {
            return mod;
        }
        String modId = readModId();
        IEventBus modBus = BusBuilder.builder().build();
        Object constructed = null;
        for (Class<?> type : modClasses()) {
            Mod modAnnotation = type.getAnnotation(Mod.class);
            if (modAnnotation != null && modAnnotation.value().equals(modId)) {
                // Only a constructor taking exactly (IEventBus, ModContainer) is used, while
                // NeoForge also accepts other parameter sets for a mod constructor.
                constructed = type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer(modId));
            }
        }
        if (constructed == null) {
            throw new IllegalStateException("No @Mod class for " + modId);
        }
        for (Class<?> type : modClasses()) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId)) {
                // Every matching subscriber goes on the game bus whatever its bus setting, while
                // NeoForge puts mod-bus subscribers on the mod's own bus.
                NeoForge.EVENT_BUS.register(type);
                System.out.println("[host] registered subscriber " + type.getName());
            }
        }
        // Only the item registry gets a RegisterEvent here, while NeoForge posts one for every
        // registry.
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
        modBus.post(new RegisterPayloadHandlersEvent());
        mod = constructed;
        return mod;
    }

    /** Starts a stand-in server whose world lives in the game directory's "world" folder. */
    public static MinecraftServer startServer(Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"));
        server.start();
        return server;
    }

    /** Logs a player with a name-derived id into the overworld. */
    public static ServerPlayer logIn(MinecraftServer server, String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** One server tick, then one physics step per level, as Sable steps after the level ticks. */
    public static void tick(MinecraftServer server) {
        server.tickServer();
        for (ServerLevel level : server.getAllLevels()) {
            SubLevelContainer.getContainer(level).physicsSystem().tick(SubLevelPhysicsSystem.DEFAULT_TIME_STEP);
        }
    }

    /** The classes compiled from the class folder that holds the mod's metadata, loaded without initialising. */
    private static List<Class<?>> modClasses() throws IOException, URISyntaxException {
        URL metadata = ExampleHost.class.getClassLoader().getResource(METADATA);
        Path root = Path.of(metadata.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(file -> file.toString().endsWith(".class"))
                    .map(file -> root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", ""))
                    .map(ExampleHost::loadClass)
                    .filter(type -> type != null)
                    .toList();
        }
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name, false, ExampleHost.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError exception) {
            return null;
        }
    }
}
