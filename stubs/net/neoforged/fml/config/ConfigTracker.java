// Stand-in for NeoForge's config tracker: loads a mod's SERVER configs from a world folder.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.ModContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigTracker {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigTracker.class);

    private ConfigTracker() {
    }

    /**
     * For each SERVER config of the mod: writes {@code <world>/serverconfig/<file>} with defaults when
     * missing, reads it into the spec's values, and rewrites it when a value had to be corrected.
     */
    public static void loadServerConfigs(ModContainer container, Path worldDir) {
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() != ModConfig.Type.SERVER) {
                continue;
            }
            Path file = worldDir.resolve("serverconfig").resolve(config.getFileName());
            try {
                if (Files.notExists(file)) {
                    Files.createDirectories(file.getParent());
                    config.getSpec().resetToDefaults();
                    Files.writeString(file, config.getSpec().toToml(), StandardCharsets.UTF_8);
                    LOG.info("Wrote default config {}", file);
                }
                boolean corrected = config.getSpec().load(readToml(Files.readString(file, StandardCharsets.UTF_8)));
                if (corrected) {
                    Files.writeString(file, config.getSpec().toToml(), StandardCharsets.UTF_8);
                    LOG.warn("Corrected invalid values in config {}", file);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot load config " + file, e);
            }
        }
    }

    /** Reads {@code key = value} lines; skips blank lines, {@code #} comments and [section] headers. */
    static Map<String, String> readToml(String text) {
        // This stub reads only flat key = value lines and drops section headers, so equal keys
        // from different sections overwrite one another, unlike NeoForge, which parses full TOML.
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            int eq = trimmed.indexOf('=');
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("[") || eq < 0) {
                continue;
            }
            String key = unquote(trimmed.substring(0, eq).trim());
            String value = trimmed.substring(eq + 1).trim();
            if (!value.startsWith("\"")) {
                int hash = value.indexOf('#');
                if (hash >= 0) {
                    value = value.substring(0, hash).trim();
                }
            }
            values.put(key, unquote(value));
        }
        return values;
    }

    private static String unquote(String text) {
        return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")
                ? text.substring(1, text.length() - 1) : text;
    }
}
