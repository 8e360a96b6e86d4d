// Stand-in for Minecraft's Font: every character is 6 units wide, lines are 9 high.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    /**
     * A fixed 6 per code point; Minecraft's widths vary by glyph.
     */
    public int width(String text) { return text.codePointCount(0, text.length()) * 6; }

    public int width(Component text) { return width(text.getString()); }
}
