// Stand-in for Minecraft's GameRules: the server's rule values.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing", true);
    public static final GameRule<Boolean> MOB_DROPS = new GameRule<>("doMobLoot", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue()); }

    /**
     * The server is ignored here; the game also runs the rule's change callbacks.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }
}
