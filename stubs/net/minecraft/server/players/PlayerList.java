// Stand-in for Minecraft's PlayerList: the players online, their login and logout with their saved data, broadcasts.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The player's saved state comes back, it joins its level and the login event fires. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        players.add(player);
        player.level().addPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The logout event fires, the player is saved and leaves its level. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.level().removeEntity(player);
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getPlainName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    private Path file(ServerPlayer player) {
        return server.getWorldDir().resolve("playerdata").resolve(player.getUUID() + ".json");
    }

    /** Position, health, tags, inventory and advancements go to playerdata/<uuid>.json. */
    private void save(ServerPlayer player) {
        JsonObject o = new JsonObject();
        o.addProperty("dimension", player.level().dimension().identifier().toString());
        o.addProperty("x", player.getX());
        o.addProperty("y", player.getY());
        o.addProperty("z", player.getZ());
        o.addProperty("health", player.getHealth());
        JsonArray tags = new JsonArray();
        player.entityTags().forEach(tags::add);
        o.add("tags", tags);
        JsonObject slots = new JsonObject();
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // Only the item id and count are kept, so damage, enchantments and other components
            // are lost on reload, unlike Minecraft, which saves whole stacks.
            if (!stack.isEmpty()) slots.addProperty(Integer.toString(i), BuiltInRegistries.ITEM.getKey(stack.getItem()) + "*" + stack.getCount());
        }
        o.add("inventory", slots);
        o.add("advancements", GSON.toJsonTree(player.getAdvancements().save()));
        try {
            Files.createDirectories(file(player).getParent());
            Files.writeString(file(player), GSON.toJson(o), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load(ServerPlayer player) {
        Path file = file(player);
        if (!Files.exists(file)) return;
        JsonObject o;
        try {
            o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        var level = server.getLevel(net.minecraft.world.level.Level.dimensionKey(Identifier.parse(o.get("dimension").getAsString()).getPath()));
        if (level != null) player.setLevel(level);
        player.setPos(o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble());
        player.setHealth(o.get("health").getAsFloat());
        o.getAsJsonArray("tags").forEach(t -> player.addTag(t.getAsString()));
        o.getAsJsonObject("inventory").entrySet().forEach(e -> {
            String[] itemAndCount = e.getValue().getAsString().split("\\*");
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemAndCount[0]));
            if (item != null) player.getInventory().setItem(Integer.parseInt(e.getKey()), new ItemStack(item, Integer.parseInt(itemAndCount[1])));
        });
        Map<String, List<String>> advancements = GSON.fromJson(o.get("advancements"), new TypeToken<LinkedHashMap<String, List<String>>>() {}.getType());
        player.getAdvancements().load(advancements, server.getAdvancements());
    }
}
