// Stand-in for Minecraft's MessageArgument: the rest of the command as chat text.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public class MessageArgument implements ArgumentType<MessageArgument.Message> {
    public static MessageArgument message() { return new MessageArgument(); }

    public static Component getMessage(CommandContext<CommandSourceStack> context, String name) {
        return Component.literal(context.getArgument(name, Message.class).text());
    }

    @Override
    public Message parse(StringReader reader) {
        // Text is kept literal; Minecraft's version also resolves selectors like @a inside it.
        String text = reader.getRemaining();
        reader.setCursor(reader.getTotalLength());
        return new Message(text);
    }

    public record Message(String text) {
    }
}
