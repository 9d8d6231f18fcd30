// Stand-in for Minecraft's net.minecraft.world.level.storage.SavedDataStorage: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved data by type, created on first use. */
public class SavedDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = this.get(type);
        if (data == null) {
            data = type.constructor().get();
            this.set(type, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        return (T) this.cache.get(type);
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        this.cache.put(type, data);
        data.setDirty();
    }
}
