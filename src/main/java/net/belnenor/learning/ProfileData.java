/*
 * Keeps a tally record per player UUID in world saved data held by the overworld's data storage.
 * Callers fetch the shared instance with get, look up or create a player's record with profile,
 * change its public fields in place and then call markDirty, since nothing else flags the change
 * for saving. The codec stores the map with string UUID keys, and the derived checks on each
 * record classify habits from the raw tallies.
 */
package net.belnenor.learning;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persistent per-player habit tallies: shield use, melee versus ranged damage, towering, water
 * escapes, dodges and movement samples.
 */
public final class ProfileData extends SavedData {

    public static final class Profile {
        public long shieldBlocks;
        public double meleeDamage;
        public double rangedDamage;
        public long towerPlacements;
        public long waterEscapes;
        public long runEscapes;
        public long dodgeLeft;
        public long dodgeRight;
        public long titanKills;
        public long airborneSamples;
        public long ballisticJumps;
        public long elytraSamples;

        /**
         * Grows with shield blocks but is damped by fight volume, and stays below 1 because the
         * denominator always exceeds shieldBlocks. Example: 4 blocks, 20 melee and 3 ranged give
         * fights 24, denominator 3 + 4 + 1 = 8, rate 0.5; no blocks give 0.
         */
        public double shieldRate() {
            double fights = meleeDamage + rangedDamage + 1;
            return shieldBlocks / (fights / 8.0 + shieldBlocks + 1);
        }

        /**
         * Needs a 50% margin, so 10 melee and 12 ranged satisfy neither check and zero tallies
         * give false. With non-negative tallies at most one of the two checks can hold.
         */
        public boolean prefersRanged() { return rangedDamage > meleeDamage * 1.5; }
        public boolean prefersMelee() { return meleeDamage > rangedDamage * 1.5; }
        public boolean towerHabit() { return towerPlacements >= 12; }
        public boolean waterHabit() { return waterEscapes >= 8; }

        /**
         * The first five fields are required, while the later seven default to 0 when absent, so a
         * saved entry written without them still decodes.
         */
        static final Codec<Profile> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                        Codec.LONG.fieldOf("shield_blocks").forGetter(p -> p.shieldBlocks),
                        Codec.DOUBLE.fieldOf("melee").forGetter(p -> p.meleeDamage),
                        Codec.DOUBLE.fieldOf("ranged").forGetter(p -> p.rangedDamage),
                        Codec.LONG.fieldOf("towers").forGetter(p -> p.towerPlacements),
                        Codec.LONG.fieldOf("water").forGetter(p -> p.waterEscapes),
                        Codec.LONG.optionalFieldOf("run_escapes", 0L).forGetter(p -> p.runEscapes),
                        Codec.LONG.optionalFieldOf("dodge_left", 0L).forGetter(p -> p.dodgeLeft),
                        Codec.LONG.optionalFieldOf("dodge_right", 0L).forGetter(p -> p.dodgeRight),
                        Codec.LONG.optionalFieldOf("titan_kills", 0L).forGetter(p -> p.titanKills),
                        Codec.LONG.optionalFieldOf("airborne_samples", 0L).forGetter(p -> p.airborneSamples),
                        Codec.LONG.optionalFieldOf("ballistic_jumps", 0L).forGetter(p -> p.ballisticJumps),
                        Codec.LONG.optionalFieldOf("elytra_samples", 0L).forGetter(p -> p.elytraSamples)
                ).apply(i, (s, m, r, t, w, e, dl, dr, tk, air, jumps, elytra) -> {
                    Profile p = new Profile();
                    p.shieldBlocks = s; p.meleeDamage = m; p.rangedDamage = r;
                    p.towerPlacements = t; p.waterEscapes = w; p.runEscapes = e;
                    p.dodgeLeft = dl; p.dodgeRight = dr; p.titanKills = tk;
                    p.airborneSamples = air; p.ballisticJumps = jumps; p.elytraSamples = elytra;
                    return p;
                }));
    }

    private static final Codec<ProfileData> CODEC =
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Profile.CODEC)
                    .xmap(map -> { ProfileData data = new ProfileData(); data.profiles.putAll(map); return data; },
                            data -> Map.copyOf(data.profiles));

    public static final SavedDataType<ProfileData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("escalation", "profiles"),
                    ProfileData::new, CODEC, null);

    private final Map<UUID, Profile> profiles = new HashMap<>();

    public static ProfileData get(MinecraftServer server) {
        // Loads the saved map or builds an empty one, always from the overworld, so every
        // dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Profile profile(UUID playerId) {
        // Creates and stores a blank record on first lookup without marking the data dirty, so an
        // untouched new record is written only alongside some other flagged change.
        return profiles.computeIfAbsent(playerId, id -> new Profile());
    }

    /** Call after mutating a Profile pulled from {@link #profile}. */
    public void markDirty() {
        setDirty();
    }
}
