// Stand-in for brigadier's Suggestion: one completion text replacing a range of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/**
 * Carries no tooltip, unlike brigadier's Suggestion, so equality and hashing use only range and
 * text.
 */
public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() { return range; }

    public String getText() { return text; }

    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) return this;
        return new Suggestion(range, command.substring(range.getStart(), this.range.getStart()) + text
                + command.substring(this.range.getEnd(), range.getEnd()));
    }

    public int compareToIgnoreCase(Suggestion b) { return text.compareToIgnoreCase(b.text); }

    @Override public boolean equals(Object o) {
        return o instanceof Suggestion s && range.equals(s.range) && text.equals(s.text);
    }

    @Override public int hashCode() { return range.hashCode() * 31 + text.hashCode(); }
}
