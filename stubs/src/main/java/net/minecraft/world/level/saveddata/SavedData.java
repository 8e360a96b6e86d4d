// Stand-in for Minecraft's SavedData: world data saved as gzip NBT when dirty.
package net.minecraft.world.level.saveddata;

import com.mojang.logging.LogUtils;
import java.io.*;
import java.nio.file.Files;
import java.util.function.*;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.*;
import net.minecraft.util.datafix.DataFixTypes;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }

    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        // A fixed DataVersion is written here, whereas Minecraft stamps the running game's current
        // data version.
        root.putInt("DataVersion", 3955);
        try {
            Files.createDirectories(file.toPath().getParent());
            NbtIo.writeCompressed(root, file.toPath());
            setDirty(false);
        } catch (IOException e) {
            LogUtils.getLogger().error("Could not save data {}", this, e);
        }
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, DataFixTypes type) {
    }
}
