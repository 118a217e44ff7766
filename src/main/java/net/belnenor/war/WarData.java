package net.belnenor.war;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persistent war state per player: the named warlord and its power, the
 * vacancy after its death, captain names and grudges, and the packed
 * positions of the player's outposts.
 *
 * Captains are a SLOT (0–2) rather than a mob uuid: the slot holds
 * name + grudge, and a fallen captain is replaced in its slot by a successor.
 */
public final class WarData extends SavedData {

    /**
     * Grudge is a phrase, "none" or "remembers <name>".
     */
    public record Captain(String name, String grudge) {
        static final Codec<Captain> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("name").forGetter(Captain::name),
                Codec.STRING.fieldOf("grudge").forGetter(Captain::grudge))
                .apply(i, Captain::new));
    }

    public static final class War {
        public String warlord = ""; // "" = never named
        public double warlordPower; // 0–1, persists across vacancies
        public double vacancyUntil = -1.0; // game days; -1 = filled
        public final List<Captain> captains = new ArrayList<>();
        public final List<Long> outposts = new ArrayList<>();

        static final Codec<War> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("warlord").forGetter(w -> w.warlord),
                Codec.DOUBLE.fieldOf("power").forGetter(w -> w.warlordPower),
                Codec.DOUBLE.fieldOf("vacancy").forGetter(w -> w.vacancyUntil),
                Captain.CODEC.listOf().fieldOf("captains").forGetter(w -> List.copyOf(w.captains)),
                Codec.LONG.listOf().fieldOf("outposts").forGetter(w -> List.copyOf(w.outposts)))
                .apply(i, (warlord, power, vacancy, captains, outposts) -> {
                    // Captains and outposts are final, so decoding fills a new War's lists instead
                    // of assigning them.
                    War w = new War();
                    w.warlord = warlord;
                    w.warlordPower = power;
                    w.vacancyUntil = vacancy;
                    w.captains.addAll(captains);
                    w.outposts.addAll(outposts);
                    return w;
                }));
    }

    /**
     * Player UUIDs are stored as string keys; decoding copies the map into a fresh mutable one.
     */
    private static final Codec<WarData> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, War.CODEC)
            .xmap(map -> {
                WarData d = new WarData();
                d.wars.putAll(map);
                return d;
            }, d -> Map.copyOf(d.wars));

    public static final SavedDataType<WarData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "war"),
            WarData::new, CODEC, null);

    private final Map<UUID, War> wars = new HashMap<>();

    public static WarData get(MinecraftServer server) {
        // Stored on the overworld, so every dimension shares one record per player.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public War war(UUID playerId) {
        // A first lookup creates an empty War without marking it dirty; callers must call
        // markDirty after changing it.
        return wars.computeIfAbsent(playerId, id -> new War());
    }

    /** Strip an outpost from every record; returns the dispossessed player, or null. */
    public UUID removeOutpost(long packedPos) {
        for (Map.Entry<UUID, War> entry : wars.entrySet()) {
            // Boxing chooses remove(Object), so the position is matched by value. Only the first
            // record containing it is changed.
            if (entry.getValue().outposts.remove(Long.valueOf(packedPos))) {
                setDirty();
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Callers change War fields directly, so this is how their changes get saved.
     */
    public void markDirty() {
        setDirty();
    }
}
