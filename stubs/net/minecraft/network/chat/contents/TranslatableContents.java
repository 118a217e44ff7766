// Stand-in for Minecraft's TranslatableContents: a lang key with arguments, resolved against en_us.json.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    /** Namespaces whose assets/<namespace>/lang/en_us.json are read. */
    private static final String[] NAMESPACES = {"escalation"};
    /** The game's own lines that the mod shows (the game's lang file is not on the classpath). */
    private static final Map<String, String> VANILLA = Map.of("gui.done", "Done");
    private static Map<String, String> translations;

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    /**
     * Looks the key up (an unknown key shows itself) and fills in %s, %d and %1$s style
     * arguments; component arguments are resolved to their text first.
     */
    @Override
    public String resolve() {
        String template = translations().getOrDefault(key, vanillaName(key));
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof Component component ? component.getString() : args[i];
        }
        try {
            // String.format also fills %d and the other Java conversions; Minecraft's translations
            // take only %s, %1$s and %%, and show the raw line for any other.
            return String.format(Locale.ROOT, template, values);
        } catch (IllegalFormatException e) {
            return template;
        }
    }

    /** The game's own entity, block and item names read as their ids in words ("armor_stand" is "Armor Stand"); other keys show themselves. */
    private static String vanillaName(String key) {
        // The game's names are built from their ids here, so a name whose English text differs
        // from its id's words will not match Minecraft.
        String[] parts = key.split("\\.");
        if (parts.length != 3 || !parts[1].equals("minecraft") || !Set.of("entity", "block", "item").contains(parts[0])) return key;
        StringBuilder name = new StringBuilder();
        for (String word : parts[2].split("_")) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return name.toString();
    }

    private static synchronized Map<String, String> translations() {
        if (translations == null) {
            translations = new HashMap<>(VANILLA);
            ClassLoader loader = TranslatableContents.class.getClassLoader();
            for (String namespace : NAMESPACES) {
                try {
                    Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                                translations.put(entry.getKey(), entry.getValue().getAsString());
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return translations;
    }
}
