// Host console: reads the launcher's console lines (DESIGN section 5) and drives the server and client stand-ins.
package host;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.ScoreHolder;

final class Console {
    private final Launcher game;

    Console(Launcher game) {
        this.game = game;
    }

    void run(String line) {
        if (line.isBlank() || line.startsWith("#")) return;
        Host.out("> " + line);
        if (line.startsWith("/")) {
            Minecraft.getInstance().getConnection().sendCommand(line.substring(1));
            return;
        }
        String[] a = line.split(" +");
        String rest = line.substring(a[0].length()).stripLeading();
        switch (a[0]) {
            case "console" -> game.command(game.server.createCommandSourceStack(), rest);
            case "complete" -> game.complete(Loopback.clientPlayer.createCommandSourceStack(), rest);
            case "join" -> join(a[1], a.length > 3 && a[2].equals("op") ? Integer.parseInt(a[3]) : 0);
            case "leave" -> game.server.getPlayerList().leave(player(a[1]));
            case "play" -> play(a[1]);
            case "op" -> game.server.getPlayerList().setOp(player(a[1]), Integer.parseInt(a[2]));
            case "wait" -> {
                for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                    game.tick();
                    Launcher.sleep(50);
                }
            }
            case "give" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1])),
                        a.length > 2 ? Integer.parseInt(a[2]) : 1);
                if (!Loopback.clientPlayer.getInventory().add(stack)) Loopback.clientPlayer.drop(stack, false);
            }
            case "inv" -> {
                var inv = Loopback.clientPlayer.getInventory();
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    ItemStack s = inv.getItem(i);
                    if (!s.isEmpty()) Host.out("[inv " + i + "] " + s.getCount() + " x "
                            + BuiltInRegistries.ITEM.getKey(s.getItem()) + " " + s.getHoverName().getString());
                }
            }
            case "score" -> game.server.getScoreboard().getOrCreatePlayerScore(ScoreHolder.forNameOnly(a[2]),
                    objective(a[1])).set(Integer.parseInt(a[3]));
            case "site" -> {
                if (a[1].equals("down")) game.site.down();
                else game.site.up();
                Host.out("[site] " + a[1]);
            }
            case "key" -> ClientDriver.key(a[1]);
            case "type" -> ClientDriver.type(rest);
            case "move" -> ClientDriver.move(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "click" -> {
                if (!ClientDriver.click(rest)) Host.out("[click] no \"" + rest + "\" on the screen");
            }
            case "clickat" -> ClientDriver.clickAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "scroll" -> ClientDriver.scroll(Double.parseDouble(a[1]));
            case "screen" -> Host.out(ClientDriver.screen());
            case "hud" -> Host.out(ClientDriver.hud());
            case "toast" -> ClientDriver.toastUnsecure();
            default -> Host.out("[console] unknown line: " + line + " (" + Arrays.toString(a) + ")");
        }
    }

    private net.minecraft.world.scores.Objective objective(String name) {
        var board = game.server.getScoreboard();
        var o = board.getObjective(name);
        return o != null ? o : board.addObjective(name, net.minecraft.world.scores.criteria.ObjectiveCriteria.DUMMY,
                net.minecraft.network.chat.Component.literal(name),
                net.minecraft.world.scores.criteria.ObjectiveCriteria.RenderType.INTEGER, true, null);
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = game.player(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    void join(String name, int op) {
        game.server.getPlayerList().join(name, op);
    }

    /** Binds the client to that online player. */
    void play(String name) {
        ServerPlayer p = player(name);
        Loopback.clientPlayer = p;
        Loopback.clientId = p.getUUID();
        Minecraft.getInstance().bind(p);
        Host.out("[client] playing as " + name);
    }
}
