// Stand-in for Minecraft's ServerPlayer: an online player with connection, permission level and chat output.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import host.*;
import io.netty.buffer.*;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.*;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.*;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private boolean disconnected;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, serverLevel(), getPermissionLevel(), getGameProfile().getName(),
                getDisplayName(), server, this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        Host.out("[chat " + getGameProfile().getName() + "] " + message.getString());
    }

    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean shouldInformAdmins() { return true; }

    public boolean hasDisconnected() { return disconnected; }

    public void disconnect() { disconnected = true; }

    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        // The keepEverything flag is ignored and the inventory is always copied, whereas Minecraft
        // copies it after a death only when the keepInventory rule is on or the player is a
        // spectator.
        getInventory().replaceWith(that.getInventory());
        that.getPersistentData().getAllKeys().forEach(k -> getPersistentData().put(k, that.getPersistentData().get(k)));
    }

    /** Closes the menu here and, as the close packet does, the client's screen. */
    @Override
    public void closeContainer() {
        Loopback.deliver(this, () -> Minecraft.getInstance().player.clientSideCloseContainer());
        doCloseContainer();
    }

    /** Per tick: a menu that is no longer valid for this player is closed, as vanilla does. */
    public void tick() {
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Opens the menu here and, through the loop-back, its client copy (built from the extra data) and screen. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        ByteBuf raw = Unpooled.buffer();
        extraDataWriter.accept(new RegistryFriendlyByteBuf(raw, server.registryAccess()));
        MenuType<?> type = menu.getType();
        int id = containerCounter;
        Component title = provider.getDisplayName();
        Loopback.deliver(this, () -> {
            Minecraft mc = Minecraft.getInstance();
            MenuScreens.open(type.create(id, mc.player.getInventory(), new RegistryFriendlyByteBuf(raw, server.registryAccess())), title);
        });
        containerMenu = menu;
        return OptionalInt.of(id);
    }
}
