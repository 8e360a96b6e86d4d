// Stand-in for Minecraft's GameProfileArgument: a player name (known or offline profile) or a player selector.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.*;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.*;
import com.mojang.brigadier.suggestion.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.*;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("That player does not exist"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        if (!name.startsWith("@"))
            return source -> List.of(source.getServer().getProfileCache().get(name).orElseThrow(ERROR_UNKNOWN_PLAYER::create));
        // Only bare @a, @p, @r and @s are accepted; Minecraft parses full entity selectors,
        // bracketed options included.
        if (!List.of("@a", "@p", "@r", "@s").contains(name)) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
        }
        return source -> {
            List<ServerPlayer> all = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
            if (name.equals("@r")) Collections.shuffle(all);
            ServerPlayer self = source.getPlayer();
            // @p takes the source player or else the first listed player, whereas Minecraft picks
            // the player nearest the source's position.
            List<ServerPlayer> found = name.equals("@a") ? all : name.equals("@s") ? (self == null ? List.of() : List.of(self))
                    : name.equals("@p") && self != null ? List.of(self) : all.isEmpty() ? List.of() : all.subList(0, 1);
            if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
            return found.stream().map(ServerPlayer::getGameProfile).toList();
        };
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (!(context.getSource() instanceof SharedSuggestionProvider source)) return Suggestions.empty();
        List<String> names = new ArrayList<>(List.of("@a", "@p", "@r", "@s"));
        names.addAll(source.getOnlinePlayerNames());
        return SharedSuggestionProvider.suggest(names, builder);
    }

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}
