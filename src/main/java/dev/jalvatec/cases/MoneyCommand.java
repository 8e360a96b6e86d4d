/*
 * Registers the coin and deluxe chat commands: /money shows the balance and lets operators give,
 * take or migrate coins, /deluxe shows and adjusts the deluxe balance, and /pay moves coins
 * between players. Handlers read the Brigadier arguments, then either call the Economy helpers
 * directly or post a JSON body to an internal economy endpoint through Economy.call, whose
 * callback receives a status code and the parsed JSON reply. Each request body built here carries
 * a key made of a prefix and a fresh random UUID. Player-name suggestions for every command come
 * from names().
 */
package dev.jalvatec.cases;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

import dev.jalvatec.network.Net;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/** /money, /deluxe и /pay — монеты, делюксы и переводы. */
final class MoneyCommand {

    /**
     * Private constructor: the class only holds static registration and handler methods.
     */
    private MoneyCommand() {}

    /**
     * When jalvatec_network is loaded, names from the whole server network are suggested. Otherwise
     * only players online on this server are suggested.
     */
    static Collection<String> names(CommandSourceStack src) {
        return ModList.get().isLoaded("jalvatec_network")
                ? Net.allNames(src.getServer()) : src.getOnlinePlayerNames();
    }

    /**
     * Builds three command trees. The give and take branches of /money and /deluxe need permission
     * level 2, migrate needs level 4, and /pay and the show commands have no permission check.
     * Amounts must be integers of at least 1, so the parser rejects zero or negative values before
     * any handler runs. The optional reason is a greedy string, so it takes the rest of the line,
     * spaces included.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("money")
                .executes(MoneyCommand::show)
                // /money give|take — выдача и списание монет админом
                .then(Commands.literal("give").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(names(c.getSource()), b))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, "Начисление"))
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(c -> give(c, StringArgumentType.getString(c, "reason")))))))
                .then(Commands.literal("take").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(names(c.getSource()), b))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(c -> take(c, "Списание"))
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(c -> take(c, StringArgumentType.getString(c, "reason")))))))
                .then(Commands.literal("migrate").requires(s -> s.hasPermission(4))
                        .executes(MoneyCommand::migrate)));

        // /deluxe give|take — GM-выдача (admin-источник, закрыто от обычных игроков).
        d.register(Commands.literal("deluxe").executes(MoneyCommand::showDeluxe)
                .then(deluxeArgs("give", 1))
                .then(deluxeArgs("take", -1)));

        // Перевод монет
        d.register(Commands.literal("pay")
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(names(c.getSource()), b))
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                .executes(MoneyCommand::pay))));
    }

    /** Перевод своих монет другому игроку. */
    private static int pay(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // getPlayerOrException throws when the source is not a player, such as the console, so
        // only players can pay.
        ServerPlayer from = c.getSource().getPlayerOrException();
        String to = StringArgumentType.getString(c, "player");
        int amount = IntegerArgumentType.getInteger(c, "amount");
        // The typed login is compared to the sender's name ignoring case, so "Steve" and "steve"
        // are both refused for the player Steve.
        if (to.equalsIgnoreCase(from.getGameProfile().getName())) {
            c.getSource().sendFailure(Component.literal("Нельзя перевести монеты самому себе"));
            return 0;
        }
        // The sender is identified by UUID and the recipient only by the typed login, which the
        // endpoint has to resolve.
        JsonObject b = new JsonObject();
        b.addProperty("from_uuid", from.getUUID().toString());
        b.addProperty("to_login", to);
        b.addProperty("amount", amount);
        // Ключ идемпотентности перевода
        b.addProperty("key", "pay:" + UUID.randomUUID());
        MinecraftServer srv = c.getSource().getServer();
        // The callback runs when the endpoint replies; the method returns 1 right after sending,
        // so the command result means the request was sent, not that the transfer succeeded.
        Economy.call(srv, "/internal/economy/transfer", b, (code, j) -> {
            String err = j.has("error") ? j.get("error").getAsString() : null;
            // Status 409 is shown as not enough coins, with the balance from the reply, or 0 when
            // the reply has no balance.
            if (code == 409) {
                from.sendSystemMessage(Component.literal("Не хватает монет: у тебя "
                        + (j.has("balance") ? j.get("balance").getAsLong() : 0L)).withStyle(ChatFormatting.RED));
            } else if (code == 404) {
                from.sendSystemMessage(Component.literal("Игрок " + to + " не найден")
                        .withStyle(ChatFormatting.RED));
            } else if (code == 200 && j.has("balance")) {
                // The success message uses the to_login echoed in the reply rather than the typed
                // argument, and this branch also reads to_uuid and to_balance from the same reply.
                String toLogin = j.get("to_login").getAsString();
                long bal = j.get("balance").getAsLong();
                // Economy.remember records the sender's new balance taken from the reply.
                Economy.remember(srv, from.getUUID(), from.getGameProfile().getName(), bal);
                from.sendSystemMessage(Component.literal("Ты перевёл ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(amount + " монет").withStyle(ChatFormatting.GOLD))
                        .append(Component.literal(" игроку " + toLogin + ". Осталось: ")
                                .withStyle(ChatFormatting.GRAY))
                        .append(Component.literal(String.valueOf(bal)).withStyle(ChatFormatting.GOLD)));
                // Адресат онлайн на этом сервере — сообщаем сразу; иначе через сеть серверов
                java.util.UUID toUuid = UUID.fromString(j.get("to_uuid").getAsString());
                long toBal = j.get("to_balance").getAsLong();
                Component notice = Component.literal("Игрок " + from.getGameProfile().getName()
                                        + " перевёл тебе ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(amount + " монет").withStyle(ChatFormatting.GOLD))
                        .append(Component.literal(". Баланс: ").withStyle(ChatFormatting.GRAY))
                        .append(Component.literal(String.valueOf(toBal)).withStyle(ChatFormatting.GOLD));
                // The recipient is looked up by UUID among players on this server only.
                ServerPlayer toP = srv.getPlayerList().getPlayer(toUuid);
                // A recipient online here gets a cached balance and the notice directly; otherwise
                // the notice is forwarded through Net only when jalvatec_network is loaded, and
                // with neither the recipient gets no notice even though the transfer went through.
                if (toP != null) {
                    Economy.remember(srv, toP.getUUID(), toP.getGameProfile().getName(), toBal);
                    toP.sendSystemMessage(notice);
                } else if (ModList.get().isLoaded("jalvatec_network")) {
                    Net.sendTo(toUuid, from.getUUID(), notice);
                }
            } else {
                // Any other outcome, including a 200 reply without balance, shows the endpoint's
                // error text or a generic "economy unavailable" message.
                from.sendSystemMessage(Component.literal(err != null ? err
                        : "Экономика временно недоступна, попробуй через минуту")
                        .withStyle(ChatFormatting.RED));
            }
        });
        return 1;
    }

    private static int show(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Economy.refresh is called before the balance is read and shown.
        Economy.refresh(p);
        c.getSource().sendSuccess(() -> Component.literal("Монет: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(Economy.balance(p))).withStyle(ChatFormatting.GOLD)), false);
        return 1;
    }

    private static int showDeluxe(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Same flow as show, but the deluxe value is read and shown in light purple.
        Economy.refresh(p);
        c.getSource().sendSuccess(() -> Component.literal("Делюксов: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(Economy.deluxe(p)))
                        .withStyle(ChatFormatting.LIGHT_PURPLE)), false);
        return 1;
    }

    /**
     * Builds the give or take subtree for /deluxe. The sign is multiplied into the amount, so
     * "/deluxe take Steve 5" sends amount -5, and it also picks the default reason used when none
     * is typed.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> deluxeArgs(String literal, int sign) {
        String defReason = sign > 0 ? "Начисление делюксов" : "Списание делюксов";
        return Commands.literal(literal).requires(s -> s.hasPermission(2))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(names(c.getSource()), b))
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                .executes(c -> deluxe(c, sign, defReason))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(c -> deluxe(c, sign,
                                                StringArgumentType.getString(c, "reason"))))));
    }

    /** Начисление или списание делюксов через эндпоинт сайта; оффлайн-игрок передаётся по логину. */
    private static int deluxe(CommandContext<CommandSourceStack> ctx, int sign, String reason) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer srv = src.getServer();
        String to = StringArgumentType.getString(ctx, "player");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        // An exact-name match on this server sends the player's UUID; anyone else, offline or on
        // another server, is sent by login for the endpoint to resolve.
        ServerPlayer online = srv.getPlayerList().getPlayerByName(to);
        JsonObject b = new JsonObject();
        if (online != null) b.addProperty("uuid", online.getUUID().toString());
        else b.addProperty("login", to);
        b.addProperty("amount", sign * amount);
        b.addProperty("type", "admin");
        b.addProperty("currency", "deluxe");
        // The description is capped at 255 characters, so a 300-character reason sends only its
        // first 255, while the chat confirmation still shows the full reason.
        b.addProperty("description", reason.length() > 255 ? reason.substring(0, 255) : reason);
        b.addProperty("key", "deluxe:" + UUID.randomUUID());
        Economy.call(srv, "/internal/economy/transactions", b, (code, j) -> {
            // On 200 with a deluxe field, the whole reply object is handed to Economy.remember for
            // an online player, not a single balance value.
            if (code == 200 && j.has("deluxe")) {
                if (online != null)
                    Economy.remember(srv, online.getUUID(), online.getGameProfile().getName(), j);
                // The confirmation is broadcast to operators; the take sign is a typographic minus
                // character.
                src.sendSuccess(() -> Component.literal(to + ": " + (sign > 0 ? "+" : "−") + amount
                        + " делюксов (" + reason + "), на счету " + j.get("deluxe").getAsLong()), true);
            } else if (code == 409) {
                src.sendFailure(Component.literal("Не хватает делюксов: у " + to + " "
                        + (j.has("deluxe") ? j.get("deluxe").getAsLong() : 0L)));
            } else if (code == 404) {
                src.sendFailure(Component.literal("Игрок " + to + " не найден на сайте"));
            } else {
                // Status 0 is reported as no connection, any other code as its HTTP number.
                src.sendFailure(Component.literal("Сайт не ответил (" + (code == 0 ? "нет связи" : "HTTP "
                        + code) + "), делюксы не изменились"));
            }
        });
        // Returns the amount immediately, before the endpoint has answered.
        return amount;
    }

    private static int give(CommandContext<CommandSourceStack> ctx, String reason) {
        String to = StringArgumentType.getString(ctx, "player");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        ServerPlayer online = ctx.getSource().getServer().getPlayerList().getPlayerByName(to);
        // The transaction type comes from the reason: a reason containing "квест" becomes quest,
        // else one containing "кейс" becomes case_reward, else other. The quest check runs first,
        // so a reason with both words is quest; the default reason "Начисление" gives other.
        String type = reason.toLowerCase(Locale.ROOT).contains("квест") ? "quest"
                : reason.toLowerCase(Locale.ROOT).contains("кейс") ? "case_reward" : "other";
        // Оффлайн-игрок передаётся по логину, без UUID
        Economy.credit(ctx.getSource().getServer(), online != null ? online.getUUID() : null,
                online != null ? online.getGameProfile().getName() : to, amount, type, reason, "give:" + UUID.randomUUID());
        // The success message is sent as soon as Economy.credit returns; no result of the credit
        // is checked here.
        ctx.getSource().sendSuccess(() -> Component.literal(to + ": +" + amount + " монет (" + reason + ")"), true);
        return amount;
    }

    private static int take(CommandContext<CommandSourceStack> ctx, String reason) {
        String to = StringArgumentType.getString(ctx, "player");
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        // Only players online on this server, matched by exact name, can be debited; anyone else
        // gets a failure and 0.
        ServerPlayer p = ctx.getSource().getServer().getPlayerList().getPlayerByName(to);
        if (p == null) {
            ctx.getSource().sendFailure(Component.literal("Списать можно только у игрока онлайн; офлайн — в админке сайта"));
            return 0;
        }
        try {
            // Economy.debit returns the remaining balance and signals a refused debit with
            // IllegalStateException, whose message is shown to the caller unchanged.
            long left = Economy.debit(p, amount, "other", reason);
            ctx.getSource().sendSuccess(() -> Component.literal(to + ": −" + amount + " монет, осталось " + left), true);
            return amount;
        } catch (IllegalStateException e) {
            ctx.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    private static int migrate(CommandContext<CommandSourceStack> ctx) {
        // The returned array holds the player count in r[0] and the coin total in r[1]; r[0] is
        // cast to int for the command result.
        long[] r = Economy.migrateLegacy(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> Component.literal("Отправлено на сайт: " + r[0] + " игроков, "
                + r[1] + " монет (уже перенесённое не задвоится). Неотправленное повторится само."), true);
        return (int) r[0];
    }
}
