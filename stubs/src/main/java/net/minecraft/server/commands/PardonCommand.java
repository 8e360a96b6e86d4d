// Stand-in for Minecraft's PardonCommand: vanilla `pardon <targets>` removing names from the ban list.
package net.minecraft.server.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.*;
import com.mojang.brigadier.exceptions.*;
import java.util.Collection;
import net.minecraft.commands.*;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.UserBanList;

public class PardonCommand {
    private static final SimpleCommandExceptionType ERROR_NOT_BANNED =
            new SimpleCommandExceptionType(new LiteralMessage("Nothing changed. The player isn't banned"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("pardon").requires(s -> s.hasPermission(3))
                .then(Commands.argument("targets", GameProfileArgument.gameProfile())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                c.getSource().getServer().getPlayerList().getBans().getUserList(), b))
                        .executes(c -> pardonPlayers(c.getSource(), GameProfileArgument.getGameProfiles(c, "targets")))));
    }

    private static int pardonPlayers(CommandSourceStack source, Collection<GameProfile> targets) throws CommandSyntaxException {
        UserBanList bans = source.getServer().getPlayerList().getBans();
        int count = 0;
        for (GameProfile profile : targets) {
            if (bans.isBanned(profile)) {
                bans.remove(profile);
                count++;
                // The text here is plain English, while Minecraft sends a translatable message
                // built from the player's name.
                source.sendSuccess(() -> Component.literal("Unbanned " + profile.getName()), true);
            }
        }
        if (count == 0) throw ERROR_NOT_BANNED.create();
        return count;
    }
}
