// Stand-in for Minecraft's SharedSuggestionProvider: name completion matching vanilla's prefix rules.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    static CompletableFuture<Suggestions> suggest(Iterable<String> strings, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String s : strings) if (matchesSubStr(remaining, s.toLowerCase(Locale.ROOT))) builder.suggest(s);
        return builder.buildFuture();
    }


    static CompletableFuture<Suggestions> suggest(String[] strings, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(strings), builder);
    }

    static boolean matchesSubStr(String input, String substring) {
        for (int i = 0; !substring.startsWith(input, i); i++) {
            int dot = substring.indexOf('.', i), under = substring.indexOf('_', i);
            if (Math.max(dot, under) < 0) return false;
            i = dot >= 0 && under >= 0 ? Math.min(dot, under) : Math.max(dot, under);
        }
        return true;
    }
}
