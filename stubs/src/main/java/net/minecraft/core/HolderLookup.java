// Stand-in for Minecraft's HolderLookup: only the Provider handle passed to codecs and saves.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
