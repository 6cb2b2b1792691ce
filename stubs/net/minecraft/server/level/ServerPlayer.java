// Stand-in for Minecraft's ServerPlayer: a player connected to the stand-in server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        // The server argument is not kept; Minecraft's player holds it.
        super(level, profile);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }
}
