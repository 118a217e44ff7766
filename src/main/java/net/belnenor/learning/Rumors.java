package net.belnenor.learning;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.belnenor.behavior.RunnerGoal;
import net.belnenor.bloodline.Bloodline;
import net.belnenor.squad.SquadManager;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;

/**
 * Runners: a mob tagged "escalation.runner" carries a lesson away from the fight. If it survives
 * until its delivery time, the lesson is recorded into the owner's bandits; if it dies first, the
 * lesson is lost. Carried lessons are mirrored into {@link RumorData} so they survive restarts.
 */
public final class Rumors {

    public static final String TAG = "escalation.runner";
    /**
     * Followed directly by the owner's UUID string. ownerOf() parses the remainder.
     */
    private static final String OWNER_PREFIX = "escalation.runner_owner:";

    /** Everything a runner learned. Captured at the moment of escape, applied on arrival. */
    public record Lesson(String approach, Optional<String> midSwitch, Optional<String> doctrine,
                         String contextKey, double outcome) {

        public static final Codec<Lesson> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                        Codec.STRING.fieldOf("approach").forGetter(Lesson::approach),
                        Codec.STRING.optionalFieldOf("mid_switch").forGetter(Lesson::midSwitch),
                        Codec.STRING.optionalFieldOf("doctrine").forGetter(Lesson::doctrine),
                        Codec.STRING.fieldOf("context").forGetter(Lesson::contextKey),
                        Codec.DOUBLE.fieldOf("outcome").forGetter(Lesson::outcome)
                ).apply(i, Lesson::new));

        /** Records the lesson into the owner's bandits and seeds a zombie prior from the player's profile. */
        public void deliver(MinecraftServer server, UUID owner) {
            EncounterContext parsedContext;
            try {
                // A context key that cannot be parsed falls back to an OPEN-terrain context
                // instead of dropping the lesson.
                parsedContext = EncounterContext.parse(contextKey);
            } catch (RuntimeException malformedLegacyContext) {
                parsedContext = new EncounterContext(EncounterContext.Terrain.OPEN, false, true);
            }
            EncounterContext context = parsedContext;
            LearningData learning = LearningData.get(server);
            // Bandits are per owner, keyed "pack:", "midfight:" or "doctrine:" plus the owner
            // UUID.
            learning.bandit("pack:" + owner).record(approach, context, outcome);
            midSwitch.ifPresent(value -> learning.bandit("midfight:" + owner)
                    .record(value, context, outcome));
            doctrine.ifPresent(value -> learning.bandit("doctrine:" + owner).record(value, context, outcome));
            // the player's weapon preference becomes a prior on the zombie bandit
            ProfileData.Profile profile = ProfileData.get(server).profile(owner);
            if (profile.prefersRanged()) {
                // loadPrior replaces any existing stats for this tactic and context. Each delivery
                // therefore resets the zombie's learned trials for "stalk" (or "rush") to this
                // prior.
                learning.bandit("minecraft:zombie").loadPrior("stalk", context, 0.75, 4);
            } else if (profile.prefersMelee()) {
                learning.bandit("minecraft:zombie").loadPrior("rush", context, 0.70, 4);
            }
            // One dirty mark covers all records made above.
            learning.markDirty();
        }
    }

    /** A carried lesson and the game time at which it is delivered. */
    public record Delivery(UUID owner, Lesson lesson, long deliverAt) {
        public static final Codec<Delivery> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                        UUIDUtil.CODEC.fieldOf("owner").forGetter(Delivery::owner),
                        Lesson.CODEC.fieldOf("lesson").forGetter(Delivery::lesson),
                        Codec.LONG.fieldOf("deliver_at").forGetter(Delivery::deliverAt)
                ).apply(i, Delivery::new));
    }

    /**
     * Every runner in flight, keyed by its entity UUID. Loaded from {@link RumorData} the first
     * time each server instance reaches a hook, and mirrored back on every change.
     */
    private static final Map<UUID, Delivery> CARRIED = new HashMap<>();
    /** The server instance the in-memory mirror was last loaded for. */
    private static MinecraftServer loadedServer;

    /**
     * Static-only holder.
     */
    private Rumors() {}

    /** Clears the in-memory mirror, forcing a reload on the next server touch. */
    public static void resetTransient() {
        CARRIED.clear();
        loadedServer = null;
    }

    private static void ensureLoaded(MinecraftServer server) {
        // Compared by identity, so a new server instance in the same JVM reloads from its own
        // RumorData.
        if (loadedServer == server) return;
        CARRIED.clear();
        CARRIED.putAll(RumorData.get(server).snapshot());
        loadedServer = server;
    }

    /** Tag a mob as a carrier. Removes it from any squad by design — it is leaving the fight. */
    public static void carry(Mob runner, UUID owner, Lesson lesson) {
        MinecraftServer server = runner.level().getServer();
        if (server == null) return;
        ensureLoaded(server);
        SquadManager.detach(runner);
        runner.addTag(TAG);
        // Iterates over a copy because tags are removed inside the loop. Dropping any earlier
        // owner tag leaves exactly one for ownerOf().
        for (String tag : Set.copyOf(runner.entityTags())) {
            if (tag.startsWith(OWNER_PREFIX)) runner.removeTag(tag);
        }
        runner.addTag(OWNER_PREFIX + owner);
        // keep the carrier from despawning before delivery
        runner.setPersistenceRequired();
        // Speed II (amplifier 1) for 20 * 80 = 1600 ticks, the same 80 seconds as the delivery
        // delay below.
        runner.addEffect(new MobEffectInstance(
                MobEffects.SPEED, 20 * 80, 1));
        if (runner instanceof PathfinderMob pathfinder) {
            RunnerGoal.install(pathfinder);
        }
        Delivery delivery = new Delivery(owner, lesson, runner.level().getGameTime() + 20L * 80L);
        // Tracked in memory and persisted together, keyed by the runner's entity UUID.
        CARRIED.put(runner.getUUID(), delivery);
        RumorData.get(server).put(runner.getUUID(), delivery);
    }

    /**
     * A carrier that dies before delivery: its lesson is dropped and the owner, if online, is told.
     */
    public static void onRunnerDeath(Mob mob) {
        MinecraftServer server = mob.level().getServer();
        if (server == null) return;
        ensureLoaded(server);
        // A mob that is not a tracked carrier returns here, and no message is sent.
        Delivery pending = CARRIED.remove(mob.getUUID());
        if (pending == null) return;
        if (!(mob.level() instanceof ServerLevel level)) return;
        RumorData.get(server).remove(mob.getUUID());
        mob.removeTag(TAG);
        ServerPlayer owner =
                level.getServer().getPlayerList().getPlayer(pending.owner());
        if (owner != null) {
            // "§7" is the legacy formatting code for gray text.
            owner.sendSystemMessage(Component.literal(
                    "§7The runner falls. What it saw dies with it."));
        }
    }

    /**
     * Delivers every lesson whose delivery time has passed, discarding its runner first.
     */
    public static void tick(MinecraftServer server) {
        ensureLoaded(server);
        long now = server.overworld().getGameTime();
        // An explicit iterator lets entries be removed while looping.
        Iterator<Map.Entry<UUID, Delivery>> it = CARRIED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Delivery> entry = it.next();
            // Delivery is due once the overworld time reaches deliverAt, inclusive.
            if (now < entry.getValue().deliverAt()) continue;
            // The runner and both records are gone before delivery. If deliver() throws, the
            // lesson is not retried on a later tick.
            discardRunner(server, entry.getKey());
            RumorData.get(server).remove(entry.getKey());
            it.remove();
            entry.getValue().lesson().deliver(server, entry.getValue().owner());
        }
    }

    /** The owner a runner is carrying for, recovered from its tag — null if not a runner. */
    public static UUID ownerOf(Mob runner) {
        // The first owner tag decides. A malformed UUID returns null without checking further
        // tags.
        for (String tag : runner.entityTags()) {
            if (tag.startsWith(OWNER_PREFIX)) {
                try {
                    return UUID.fromString(tag.substring(OWNER_PREFIX.length()));
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** False only for a runner-tagged mob whose delivery is no longer tracked. */
    public static boolean hasLiveLesson(Mob runner) {
        MinecraftServer server = runner.level().getServer();
        if (server != null) ensureLoaded(server);
        // Untagged mobs always count as live. A tagged mob counts only while its UUID is in
        // CARRIED.
        return !runner.entityTags().contains(TAG) || CARRIED.containsKey(runner.getUUID());
    }

    /** Reattach a carrier's goal after it is reloaded. */
    public static void restore(Mob runner) {
        if (runner.entityTags().contains(TAG) && hasLiveLesson(runner)
                && runner instanceof PathfinderMob pathfinder) {
            RunnerGoal.install(pathfinder);
        }
    }

    /** Removes the runner entity with this UUID from whichever level holds it. */
    private static void discardRunner(MinecraftServer server, UUID id) {
        // Stops at the first level holding the entity. If no level has it loaded, nothing is
        // discarded, but tick() still delivers the lesson.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof Mob runner) {
                SquadManager.detach(runner);
                EncounterTracker.cancel(runner);
                Bloodline.forget(runner);
                // Runner and owner tags are stripped before discard, so the mob no longer reads as
                // a carrier.
                runner.removeTag(TAG);
                for (String tag : Set.copyOf(runner.entityTags())) {
                    if (tag.startsWith(OWNER_PREFIX)) runner.removeTag(tag);
                }
                runner.discard();
                return;
            }
        }
    }
}
