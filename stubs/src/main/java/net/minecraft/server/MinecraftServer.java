// Stand-in for Minecraft's integrated server: task queue, ticks, world folder, saved data, scoreboard, commands, players.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.*;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.*;
import net.minecraft.world.scores.ServerScoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements CommandSource {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private final ServerScoreboard scoreboard;
    private final Commands commands;
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.overworld = new ServerLevel(this, worldDir);
        this.profileCache = new GameProfileCache();
        this.playerList = new PlayerList(this);
        this.scoreboard = new ServerScoreboard(this);
        this.commands = new Commands();
        overworld.loadBlocks();
    }

    public void execute(Runnable task) { tasks.add(task); }

    public boolean hasPendingTasks() { return !tasks.isEmpty(); }

    /**
     * Every task queued when the tick starts runs here with no time budget, and a task queued
     * during this loop waits for the next tick.
     */
    public void tick() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            try {
                task.run();
            } catch (Exception e) {
                LogUtils.getLogger().error("Error executing task on Server", e);
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, this));
        List.copyOf(playerList.getPlayers()).forEach(ServerPlayer::tick);
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
        if (tickCount % 6000 == 0) saveAll();
    }

    public int getTickCount() { return tickCount; }

    public ServerLevel overworld() { return overworld; }

    public PlayerList getPlayerList() { return playerList; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public ServerScoreboard getScoreboard() { return scoreboard; }

    public Commands getCommands() { return commands; }

    /**
     * This always returns the empty registry access, unlike Minecraft, where this holds the
     * server's loaded registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public int getProfilePermissions(GameProfile profile) { return playerList.getOpLevel(profile); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, 4, "Server", Component.literal("Server"), this, null);
    }

    public boolean saveAll() {
        overworld.save();
        return true;
    }

    /**
     * This only saves, while Minecraft's stop also disconnects the players and closes the levels.
     */
    public void stop() { saveAll(); }

    @Override public void sendSystemMessage(Component message) { host.Host.out("[console] " + message.getString()); }

    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean shouldInformAdmins() { return true; }
}
