// Stand-in for Minecraft's KeyboardHandler: the clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * Kept in memory, not on the system clipboard.
     */
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text; }
}
