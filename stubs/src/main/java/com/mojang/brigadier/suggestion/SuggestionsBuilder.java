// Stand-in for brigadier's SuggestionsBuilder: collects completions for the text after a start offset.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final String inputLowerCase;
    private final int start;
    private final String remaining;
    private final String remainingLowerCase;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, String inputLowerCase, int start) {
        this.input = input;
        this.inputLowerCase = inputLowerCase;
        this.start = start;
        this.remaining = input.substring(start);
        this.remainingLowerCase = inputLowerCase.substring(start);
    }

    public SuggestionsBuilder(String input, int start) { this(input, input.toLowerCase(Locale.ROOT), start); }

    public String getInput() { return input; }

    public int getStart() { return start; }

    public String getRemaining() { return remaining; }

    public String getRemainingLowerCase() { return remainingLowerCase; }

    public Suggestions build() { return Suggestions.create(input, result); }

    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(remaining)) result.add(new Suggestion(StringRange.between(start, input.length()), text));
        return this;
    }


    /**
     * Brigadier adds an IntegerSuggestion even when it equals the remaining text and sorts it by
     * number; here it becomes plain text, is skipped when equal, and is sorted as text.
     */
    public SuggestionsBuilder suggest(int value) { return suggest(Integer.toString(value)); }
}
