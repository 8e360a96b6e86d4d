// Stand-in for Minecraft's DimensionDataStorage: named SavedData loaded from and saved to <world>/data/<name>.dat.
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;
import java.io.File;
import java.util.*;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.*;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private File getDataFile(String name) { return new File(dataFolder, name + ".dat"); }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        File file = getDataFile(name);
        if (!file.exists()) return null;
        try {
            // The factory's DataFixTypes is never used, so no data fixing runs on load, unlike
            // Minecraft, which upgrades older saved data by its version before deserializing.
            CompoundTag root = NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
            T data = factory.deserializer().apply(root.getCompound("data"), registries);
            cache.put(name, data);
            return data;
        } catch (Exception e) {
            LogUtils.getLogger().error("Error loading saved data: {}", name, e);
            return null;
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    public void save() { cache.forEach((name, data) -> data.save(getDataFile(name), registries)); }
}
