// Stand-in for Minecraft's DimensionDataStorage: loads, caches and saves a level's SavedData as JSON files.
package net.minecraft.world.level.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(DimensionDataStorage.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();

    private final Path dataDir;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** The cached data of this type; else loaded from its file; else a fresh instance. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = (T) cache.get(type);
        if (data == null) {
            data = load(type);
            cache.put(type, data);
        }
        return data;
    }

    /** Writes every dirty entry to its file and clears its dirty flag. */
    public synchronized void saveAll() {
        cache.forEach((type, data) -> {
            if (data.isDirty()) save(type, data);
        });
    }

    private <T extends SavedData> T load(SavedDataType<T> type) {
        Path file = fileOf(type);
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                return type.codec().decode(JsonParser.parseReader(reader));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not load saved data {}, starting fresh", file, e);
            }
        }
        return type.constructor().get();
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void save(SavedDataType<T> type, SavedData data) {
        Path file = fileOf(type);
        try {
            Files.createDirectories(dataDir);
            String json = GSON.toJson(type.codec().encode((T) data));
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                writer.write(json);
            }
            data.setDirty(false);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not save saved data {}", file, e);
        }
    }

    /**
     * Writes JSON named namespace_path.json here; Minecraft stores saved data as NBT in .dat
     * files.
     */
    private Path fileOf(SavedDataType<?> type) {
        return dataDir.resolve(type.id().namespace() + "_" + type.id().path() + ".json");
    }
}
