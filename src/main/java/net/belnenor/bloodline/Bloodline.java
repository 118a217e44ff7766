package net.belnenor.bloodline;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.random.RandomGenerator;

import net.belnenor.threat.ThreatManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;

/**
 * Ties each hunter to a player's breeding pool.
 *
 * <p>Every assigned hunter carries a {@link Genome} and an owner tag. Its
 * death, survival or a player kill is scored against the owner's pool
 * ({@link BloodlineData}), from which later hunters are sampled.
 */
public final class Bloodline {
    /**
     * The first tag starting with this prefix decides the rank. A suffix that does not parse as a
     * whole number counts as rank 0, and later rank tags are never checked.
     */
    private static final String RANK_PREFIX = "escalation.vet";
    private static final String OWNER_PREFIX = "escalation.bloodline_owner:";

    /** Base fitness recorded for a hunter that died. */
    private static final double FIT_BASE = 0.10;
    /**
     * Fitness examples: a hunter with rank 2 that dealt 4 damage and died scores 0.10 + 4 * 0.05 +
     * 2 * 0.1 = 0.50. If it survives, it scores 0.45 + 0.20 + 0.20 = 0.85. BloodlineData.record
     * clamps every score to [0, 1].
     */
    private static final double FIT_PER_DAMAGE = 0.05;
    private static final double FIT_SURVIVED = 0.45;

    /** Damage each hunter has dealt its owner this life, read at death or survival. */
    private static final Map<UUID, Double> DAMAGE = new ConcurrentHashMap<>();

    private Bloodline() {
    }

    /** Clears all per-hunter damage tallies. */
    public static void resetTransient() {
        DAMAGE.clear();
    }

    /** Drop the damage tally for a single hunter. */
    public static void forget(Mob mob) {
        DAMAGE.remove(mob.getUUID());
    }

    /**
     * The genome for a spawning hunter: the one it already carries by tag,
     * otherwise a sample from the nearest player's pool. The owner tag is
     * set to the nearest player when missing.
     *
     * @return   the genome now carried, or {@code null} without a nearest player
     *           or a server level
     */
    public static Genome assign(Mob mob, net.minecraft.server.level.ServerPlayer nearest,
            RandomGenerator rng) {
        // Nothing is tagged or sampled on the null path, so the hunter stays without a genome and
        // its results are never scored.
        if (!(nearest != null && mob.level() instanceof ServerLevel level)) return null;
        Genome existing = Genome.fromTags(mob.entityTags());
        if (existing != null) {
            // Already carries a genome: keep it, only fill in a missing owner.
            if (ownerOf(mob) == null) setOwner(mob, nearest.getUUID());
            return existing;
        }
        Genome genome = BloodlineData.get(level.getServer())
                .sample(nearest.getUUID(), rng);
        mob.addTag(genome.encodeTag());
        setOwner(mob, nearest.getUUID());
        return genome;
    }

    public static Genome genomeOf(Mob mob) {
        return Genome.fromTags(mob.entityTags());
    }

    /** Veteran rank by tag ({@code escalation.vet0..3}); unranked = 0. */
    public static int rankOf(Mob mob) {
        for (String tag : mob.entityTags()) {
            if (tag.startsWith(RANK_PREFIX)) {
                try {
                    return Integer.parseInt(tag.substring(RANK_PREFIX.length()));
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public static void noteDamage(Mob mob, UUID playerId, double amount) {
        UUID owner = ownerOf(mob);
        // Only genome carriers are tallied. Damage counts only when dealt to the owner, or to any
        // player while the hunter has no owner.
        if (genomeOf(mob) != null && (owner == null || owner.equals(playerId))) {
            DAMAGE.merge(mob.getUUID(), amount, Double::sum);
        }
    }

    /**
     * The hunter died. Its genome is recorded in the owner's pool if the
     * owner killed it or it had dealt damage; fitness grows with that damage
     * and with its rank.
     */
    public static void onDeath(Mob mob, DamageSource source) {
        Genome genome = genomeOf(mob);
        MinecraftServer server = mob.level().getServer();
        // The tally is removed before the early returns, so it is dropped even when nothing gets
        // recorded.
        Double damage = DAMAGE.remove(mob.getUUID());
        if (genome == null || server == null) return;
        UUID playerId = ownerOf(mob);
        ServerPlayer near = ThreatManager.nearestEligiblePlayer(mob, 96);
        if (playerId == null && near != null) {
            // No owner tag: fall back to the nearest eligible player.
            playerId = near.getUUID();
        }
        if (playerId == null) return;
        ServerPlayer responsible = ThreatManager.responsiblePlayer(source);
        boolean killedByOwner = responsible != null
                && playerId.equals(responsible.getUUID());
        // A tally entry counts even if its sum is zero. A death with no tally that the owner did
        // not cause leaves the pool unchanged.
        boolean ownerScuffle = killedByOwner || damage != null;
        if (!ownerScuffle) return;
        double fitness = FIT_BASE
                + (damage == null ? 0 : damage * FIT_PER_DAMAGE)
                + rankOf(mob) * 0.1;
        BloodlineData.get(server).record(playerId, genome, fitness);
    }

    /** The hunter survived: rank up (to at most 3) and record it. */
    public static void onSurvived(Mob mob, UUID playerId) {
        Genome genome = genomeOf(mob);
        MinecraftServer server = mob.level().getServer();
        if (genome == null || server == null) return;
        UUID owner = ownerOf(mob);
        // The playerId argument is used only for a hunter without an owner tag.
        if (owner != null) playerId = owner; // the owner's pool takes precedence
        int rank = rankOf(mob);
        // Rank 3 is the cap. Removing the rank-0 tag from an unranked hunter does nothing, since
        // unranked hunters carry no such tag.
        if (rank < 3) {
            mob.removeTag(RANK_PREFIX + rank);
            mob.addTag(RANK_PREFIX + (rank + 1));
            // Ranked veterans are kept from despawning.
            mob.setPersistenceRequired();
        }
        // The tally is read without being removed. It stays until death, transfer, forget, reset
        // or a sweep clears it.
        Double damage = DAMAGE.get(mob.getUUID());
        double fitness = FIT_SURVIVED
                + (damage == null ? 0 : damage * FIT_PER_DAMAGE)
                + rank * 0.1;
        BloodlineData.get(server).record(playerId, genome, fitness);
    }

    /** Clears the damage table once it grows past 400 entries. */
    public static void sweep() {
        // Past 400 the whole table is dropped, not just the oldest entries, so every live hunter
        // loses its tally.
        if (DAMAGE.size() > 400) DAMAGE.clear();
    }

    /** A hunter killed its owner (or an ownerless one killed a player): full fitness. */
    public static void onPlayerKilled(Mob killer, ServerPlayer victim) {
        Genome genome = genomeOf(killer);
        MinecraftServer server = killer.level().getServer();
        if (genome == null || server == null) return;
        UUID owner = ownerOf(killer);
        // A hunter without an owner records into the victim's pool.
        if (owner != null && !owner.equals(victim.getUUID())) return;
        // 1.0 is the top of the clamped fitness range.
        BloodlineData.get(server).record(victim.getUUID(), genome, 1.0);
    }

    /** The owner UUID from the hunter's tags, or {@code null} if absent or malformed. */
    public static UUID ownerOf(Mob mob) {
        for (String tag : mob.entityTags()) {
            if (!tag.startsWith(OWNER_PREFIX)) continue;
            try {
                // The first owner tag decides. If it is malformed, the result is null even if a
                // later owner tag is valid.
                return UUID.fromString(tag.substring(OWNER_PREFIX.length()));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Hands a genome-carrying hunter to a new owner, discarding the damage
     * it dealt so far.
     */
    public static void transferOwner(Mob mob, UUID playerId) {
        if (genomeOf(mob) == null) return;
        DAMAGE.remove(mob.getUUID());
        setOwner(mob, playerId);
    }

    private static void setOwner(Mob mob, UUID playerId) {
        // The tags are iterated over a copy because removeTag changes the set being looped over.
        for (String tag : Set.copyOf(mob.entityTags())) {
            if (tag.startsWith(OWNER_PREFIX)) mob.removeTag(tag);
        }
        mob.addTag(OWNER_PREFIX + playerId);
    }
}
