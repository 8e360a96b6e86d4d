/*
 * Adds the /tempban command: it reads a compact duration such as 1d12h, adds a ban entry that
 * expires then for each target profile, disconnects any target who is online and reports each ban
 * to the source. Adds /unban as a redirect to the existing pardon command. purgeExpired removes
 * ban entries whose expiry has passed; entries with no expiry stay.
 */
package dev.jalvatec.cases;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;

final class BanCommands {
    /**
     * Matches one number-and-unit pair. parse applies it repeatedly, and only after the whole
     * string has passed its full-format check.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)([wdhm])", Pattern.CASE_INSENSITIVE);
    /**
     * 366 days in milliseconds, which is 31,622,400,000; longer durations are refused.
     */
    private static final long MAX_MS = 366L * 24 * 60 * 60_000;

    private BanCommands() {
    }

    static void purgeExpired(MinecraftServer server) {
        UserBanList bans = server.getPlayerList().getBans();
        Date now = new Date();
        // Iterates over a copy, because removing entries from the live collection while walking it
        // would change it mid-loop. Entries with a null expiry are permanent and skipped.
        for (UserBanListEntry entry : List.copyOf(bans.getEntries()))
            if (entry.getExpires() != null && entry.getExpires().before(now))
                bans.remove(entry);
    }

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Requires permission level 3. The reason is optional; without it tempban gets null and no
        // reason is stored.
        d.register(Commands.literal("tempban").requires(s -> s.hasPermission(3))
                .then(Commands.argument("targets", GameProfileArgument.gameProfile())
                        .then(Commands.argument("duration", StringArgumentType.word())
                                .executes(ctx -> tempban(ctx, null))
                                .then(Commands.argument("reason", MessageArgument.message())
                                        .executes(ctx -> tempban(ctx, MessageArgument.getMessage(ctx, "reason")))))));
        // Redirects into the pardon node, so unban takes pardon's arguments and runs its action
        // while keeping its own level 3 check.
        d.register(Commands.literal("unban").requires(s -> s.hasPermission(3))
                .redirect(d.getRoot().getChild("pardon")));
    }

    private static int tempban(CommandContext<CommandSourceStack> ctx, Component reason) throws CommandSyntaxException {
        String duration = StringArgumentType.getString(ctx, "duration");
        long ms = parse(duration);
        // parse returns 0 for any malformed string, so this one check covers bad syntax, zero
        // totals such as 0h and anything over MAX_MS.
        if (ms <= 0 || ms > MAX_MS) {
            ctx.getSource().sendFailure(Component.literal(
                    "Срок: 30m, 12h, 3d, 1w или вместе (1d12h), не больше года"));
            return 0;
        }
        Collection<GameProfile> targets = GameProfileArgument.getGameProfiles(ctx, "targets");
        // Computed once, so every target in one command gets the same expiry.
        Date until = new Date(System.currentTimeMillis() + ms);
        String text = reason == null ? null : reason.getString();
        // Formatted in the server JVM's default time zone; Locale.ROOT only fixes the number
        // formatting.
        String when = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(until);
        UserBanList bans = ctx.getSource().getServer().getPlayerList().getBans();
        for (GameProfile profile : targets) {
            // The command source's name is stored as the ban's source.
            bans.add(new UserBanListEntry(profile, null, ctx.getSource().getTextName(), until, text));
            ServerPlayer online = ctx.getSource().getServer().getPlayerList().getPlayer(profile.getId());
            // Only players connected right now are kicked; an offline ban takes effect at their
            // next login. A blank reason is left out of the kick text, but the success message
            // below omits it only when it is null.
            if (online != null)
                online.connection.disconnect(Component.literal("Вы забанены до " + when
                        + (text == null || text.isBlank() ? "" : ": " + text)));
            // The true flag also reports the ban to other operators.
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "Забанен " + profile.getName() + " до " + when
                            + (text == null ? "" : ": " + text)), true);
        }
        // The command's result is the number of profiles banned.
        return targets.size();
    }

    /**
     * Sums each number-unit pair; units are case-insensitive and m means minutes. For example,
     * 1d12h gives 86,400,000 + 43,200,000 = 129,600,000 ms.
     */
    static long parse(String duration) {
        // The whole string must be pairs with no gaps. Spaces, a missing unit or an unknown letter
        // all return 0 instead of parsing part of the string.
        if (!duration.matches("(?i)(\\d+[wdhm])+"))
            return 0;
        long ms = 0;
        Matcher m = PART.matcher(duration);
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            long unitMs;
            switch (Character.toLowerCase(m.group(2).charAt(0))) {
                case 'd' -> unitMs = 1000L * 60 * 60 * 24;
                case 'h' -> unitMs = 1000L * 60 * 60;
                case 'w' -> unitMs = 1000L * 60 * 60 * 24 * 7;
                default -> unitMs = 1000L * 60;
            }
            ms += n * unitMs;
        }
        return ms;
    }
}
