// Stand-in for Minecraft's KeyMapping: a named key that counts presses until consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final int key;
    private int clickCount;

    /**
     * The name and category are ignored here, and only the key code is kept.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.key = key;
        ALL.add(this);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A key press with no screen open clicks every mapping bound to that key. */
    public static void click(int key) {
        for (KeyMapping k : ALL) if (k.key == key) k.clickCount++;
    }
}
