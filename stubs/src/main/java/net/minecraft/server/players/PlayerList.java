// Stand-in for Minecraft's PlayerList: online players by UUID and name, op levels, bans, player data kept per player.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import host.Host;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, ServerPlayer> offline = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final UserBanList bans = new UserBanList();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /**
     * The profile is always the offline one for the name, unlike Minecraft, where the login
     * handshake supplies it.
     */
    public ServerPlayer join(String name, int opLevel) {
        GameProfile profile = offlineProfile(name);
        UserBanListEntry ban = bans.get(profile);
        if (ban != null && !ban.hasExpired()) {
            String text = "You are banned from this server. Reason: " + ban.getReason();
            if (ban.getExpires() != null)
                text += " Your ban will be removed on " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ROOT).format(ban.getExpires());
            Host.out("[disconnect " + name + "] " + text);
            return null;
        }
        server.getProfileCache().add(profile);
        if (opLevel > 0) ops.put(profile.getId(), opLevel);
        ServerPlayer online = playersByUUID.get(profile.getId());
        // A second join under an online name returns the existing player, where Minecraft
        // disconnects the older connection.
        if (online != null) return online;
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        new ServerGamePacketListenerImpl(player);
        // Player data survives a rejoin only as the old ServerPlayer kept in memory, where
        // Minecraft saves it to player data files.
        ServerPlayer old = offline.remove(profile.getId());
        if (old != null) player.restoreFrom(old, true);
        players.add(player);
        playersByUUID.put(profile.getId(), player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void leave(ServerPlayer player) {
        if (playersByUUID.get(player.getUUID()) != player) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        playersByUUID.remove(player.getUUID());
        player.disconnect();
        offline.put(player.getUUID(), player);
    }

    public ServerPlayer getPlayer(UUID id) { return id == null ? null : playersByUUID.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public UserBanList getBans() { return bans; }

    public int getOpLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

    public void setOp(ServerPlayer player, int level) {
        if (level > 0) ops.put(player.getUUID(), level);
        else ops.remove(player.getUUID());
    }
}
