// Stand-in for Minecraft's RegistryAccess: a lookup provider over the built-in registries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new Frozen() {
    };

    interface Frozen extends RegistryAccess {
    }
}
