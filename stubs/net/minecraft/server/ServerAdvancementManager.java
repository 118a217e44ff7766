// Stand-in for Minecraft's ServerAdvancementManager: loads data/<ns>/advancement/*.json from the classpath.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private static final Pattern FILE = Pattern.compile("data/([a-z0-9_.-]+)/advancement/([a-z0-9_/.-]+)\\.json");
    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    public ServerAdvancementManager() {
        try {
            for (URL root : Collections.list(ServerAdvancementManager.class.getClassLoader().getResources("data"))) {
                for (String name : list(root)) {
                    Matcher m = FILE.matcher(name);
                    if (!m.matches()) continue;
                    try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(name)) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        // The parent is stored without a check; Minecraft drops an advancement
                        // whose parent does not exist.
                        Optional<Identifier> parent = json.has("parent") ? Optional.of(Identifier.parse(json.get("parent").getAsString())) : Optional.empty();
                        // Only the criterion names are kept, and their triggers are never read,
                        // unlike Minecraft, which parses each criterion's trigger.
                        List<String> criteria = json.has("criteria") ? new ArrayList<>(json.getAsJsonObject("criteria").keySet()) : List.of();
                        Identifier id = Identifier.fromNamespaceAndPath(m.group(1), m.group(2));
                        advancements.put(id, new AdvancementHolder(id, new Advancement(parent, criteria, title(json, id))));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The display title: a translation key object or a plain string; the id when there is none. */
    private static Component title(JsonObject json, Identifier id) {
        if (!json.has("display") || !json.getAsJsonObject("display").has("title")) return Component.literal(id.toString());
        var title = json.getAsJsonObject("display").get("title");
        if (title.isJsonObject() && title.getAsJsonObject().has("translate")) return Component.translatable(title.getAsJsonObject().get("translate").getAsString());
        return Component.literal(title.isJsonPrimitive() ? title.getAsString() : id.toString());
    }

    /** The resource names under a classpath root named "data", from a folder or a jar. */
    private static List<String> list(URL root) throws IOException {
        List<String> names = new ArrayList<>();
        if (root.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries())) names.add(entry.getName());
            }
        } else {
            try {
                Path base = Path.of(root.toURI()).getParent();
                try (Stream<Path> files = Files.walk(base.resolve("data"))) {
                    files.filter(Files::isRegularFile).forEach(f -> names.add(base.relativize(f).toString().replace('\\', '/')));
                }
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        return names;
    }

    /** Null when no such advancement was loaded. */
    public AdvancementHolder get(Identifier id) { return advancements.get(id); }
}
