/*
 * Builds display names by picking uniformly from fixed word lists with the caller's random
 * generator: a pack name joins one lead word and one tail word, and a nemesis epithet is a single
 * list entry.
 */
package net.belnenor.packs;

import java.util.random.RandomGenerator;

/**
 * Random names for packs and epithets for nemeses.
 */
public final class PackNames {

    private PackNames() {
    }

    private static final String[] LEAD = {
            "Ash", "Rot", "Gloom", "Dusk", "Bone", "Mire", "Hollow", "Grave",
            "Fang", "Shade", "Blight", "Murk", "Thorn", "Crow", "Wither", "Night",
            "Dread", "Sorrow", "Rust", "Pale"
    };

    private static final String[] TAIL = {
            "walkers", "fangs", "claws", "howlers", "stalkers", "eaters", "brood",
            "pack", "shamblers", "hunters", "creepers", "maws", "wraiths", "prowlers",
            "horde", "kin"
    };

    /**
     * Lead and tail are joined without a space, e.g. Ash plus walkers gives The Ashwalkers; 20
     * leads and 16 tails make 320 possible names.
     */
    public static String packName(RandomGenerator rng) {
        return "The " + LEAD[rng.nextInt(LEAD.length)] + TAIL[rng.nextInt(TAIL.length)];
    }

    private static final String[] EPITHET = {
            "the Cracked", "the Unblinking", "the Patient", "the Door-Breaker",
            "Player-Bane", "the Relentless", "the Quiet One", "Wall-Eater",
            "the Grudge-Bearer", "Night's Favorite", "the Twice-Slain", "the Cunning",
            "Torch-Snuffer", "the Ambusher"
    };

    /**
     * Picks a random epithet appended to a nemesis's name.
     */
    public static String nemesisEpithet(RandomGenerator rng) {
        return EPITHET[rng.nextInt(EPITHET.length)];
    }
}
