package net.belnenor.war;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.belnenor.bloodline.Bloodline;
import net.belnenor.director.DirectorRuntime;
import net.belnenor.general.Fact;
import net.belnenor.general.General;
import net.belnenor.learning.EncounterTracker;
import net.belnenor.learning.HuntData;
import net.belnenor.squad.SquadManager;
import net.belnenor.threat.ThreatManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Scout probes: a probe is a mob tagged to spy on one player. If it sees the
 * player and then survives long enough, it reports and raises that player's
 * bounded intel bonus; if a player kills it, the bonus drops. The bonus feeds
 * the director's event scoring and is spent after one use.
 */
public final class IntelWar {
    public static final String TAG_PROBE = "escalation.probe";
    private static final String OWNER_PREFIX = "escalation.probe_owner:";

    private IntelWar() {}

    /** Who a probe spies for and its mission clock; the clock is mirrored in
     *  entity tags so it survives reloads. */
    private static final class ProbeState {
        final UUID owner;
        final ResourceKey<Level> dim;
        long activeTicks;
        long sawAt;
        long lastTick;

        ProbeState(UUID owner, ResourceKey<Level> dim, long activeTicks, long sawAt, long lastTick) {
            this.owner = owner;
            this.dim = dim;
            this.activeTicks = activeTicks;
            this.sawAt = sawAt;
            this.lastTick = lastTick;
        }
    }

    /** Entity tag prefixes holding the mission clock. */
    private static final String ACTIVE_PREFIX = "escalation.probe_active_ticks:";
    private static final String SAW_PREFIX = "escalation.probe_saw_at:";

    /** Tracked probes by entity id. */
    private static final Map<UUID, ProbeState> PROBES = new HashMap<>();
    /** Active ticks a probe must survive after first seeing its subject before it reports. */
    private static final long REPORT_AGE = 1200L;

    public static void resetTransient() {
        PROBES.clear();
    }

    /** Tag a freshly spawned probe to {@code subject} and start its mission
     *  clock. */
    public static void track(Mob probe, ServerPlayer subject) {
        SquadManager.claimFor(probe, subject.getUUID());
        probe.addTag(TAG_PROBE);
        // A probe spies for one subject only: drop any previous owner tag.
        for (String tag : Set.copyOf(probe.entityTags())) {
            if (tag.startsWith(OWNER_PREFIX)) {
                probe.removeTag(tag);
            }
        }
        probe.addTag(OWNER_PREFIX + subject.getUUID());
        ProbeState state = new ProbeState(subject.getUUID(), probe.level().dimension(),
                0L, -1L, probe.level().getServer().overworld().getGameTime());
        PROBES.put(probe.getUUID(), state);
        persistClock(probe, state);
    }

    public static void tick(MinecraftServer server) {
        // The report window measures active probe-time, not real time: ticks
        // while the subject is unavailable are not counted.
        long now = server.overworld().getGameTime();
        Iterator<Map.Entry<UUID, ProbeState>> it =
                PROBES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ProbeState> e = it.next();
            ProbeState s = e.getValue();
            // lastTick advances before the availability checks, so ticks spent unavailable are
            // dropped rather than carried into the next active tick. A backwards step counts as
            // zero.
            long delta = Math.max(0L, now - s.lastTick);
            s.lastTick = now;
            ServerLevel level = server.getLevel(s.dim);
            ServerPlayer subject = server.getPlayerList().getPlayer(s.owner);
            if (level == null || subject == null || subject.level() != level
                    || !subject.isAlive() || !ThreatManager.isEligiblePlayer(subject)) {
                continue; // subject unavailable; the clock resumes when it returns
            }
            // A probe that is unloaded or dead gains no time and stays tracked.
            if (!(level.getEntity(e.getKey()) instanceof Mob probe) || !probe.isAlive()) {
                continue;
            }
            s.activeTicks += delta;
            // A sighting needs the probe within 48 blocks, 2304 squared, and line of sight. It is
            // recorded once, and the else keeps the sighting and the report in separate ticks.
            if (s.sawAt < 0L && probe.distanceToSqr(subject) < 48.0 * 48.0
                    && probe.hasLineOfSight(subject)) {
                s.sawAt = s.activeTicks;
            } else if (s.sawAt >= 0L && s.activeTicks - s.sawAt > REPORT_AGE) {
                // Removal goes through the iterator to avoid a ConcurrentModificationException.
                // The tags are cleared before discard so the entity is not re-adopted as a probe.
                it.remove();
                // Report: the probe survived with what it saw and leaves the world.
                adjustEventBonus(server, s.owner, +1);
                DirectorRuntime.noteProbeReport(probe);
                General.noteGoalProgress(probe,
                        Fact.INTEL, 1.0);
                level.playSound(null, probe.getX(), probe.getY(), probe.getZ(),
                        SoundEvents.ZOMBIE_AMBIENT,
                        SoundSource.HOSTILE, 1.4f, 0.5f);
                clearMissionTags(probe);
                SquadManager.detach(probe);
                EncounterTracker.cancel(probe);
                Bloodline.forget(probe);
                probe.discard();
                continue;
            }
            // The clock is written back every active tick, so a reload loses at most one tick.
            persistClock(probe, s); // survive reloads mid-mission
        }
    }

    /** A tracked probe died: if a player killed it, the subject's intel bonus
     *  drops and the subject is told. */
    public static void onProbeDeath(Mob mob, DamageSource source) {
        ProbeState s = PROBES.remove(mob.getUUID());
        // Only the owner from rebuilt state matters below. The clock values are read but unused.
        if (s == null && mob.entityTags().contains(TAG_PROBE)) {
            // Not in memory (e.g. after a reload): rebuild the state from the tags.
            UUID owner = ownerOf(mob);
            if (owner != null) {
                s = new ProbeState(owner, mob.level().dimension(),
                        longTag(mob, ACTIVE_PREFIX, 0L),
                        longTag(mob, SAW_PREFIX, -1L), mob.level().getGameTime());
            }
        }
        // Off the server, or for a mob that was never a probe, nothing changes.
        if (s == null || mob.level().getServer() == null) {
            return; // not a probe
        }
        // Mission tags are cleared whatever killed the probe.
        clearMissionTags(mob);
        if (ThreatManager.responsiblePlayer(source) == null) {
            return; // only a player kill costs the horde its intel
        }
        ServerPlayer owner = mob.level().getServer().getPlayerList().getPlayer(s.owner);
        // The bonus drops even when the owner is offline. Only the message needs them online.
        adjustEventBonus(mob.level().getServer(), s.owner, -1);
        if (owner != null) {
            owner.sendSystemMessage(Component.literal(
                    "\u00a77The scout dies with your secrets."));
        }
    }

    /** Spend the pending bonus (one use). */
    public static int consumeEventBonus(MinecraftServer server, UUID player) {
        HuntData data = HuntData.get(server);
        HuntData.Hunt hunt = data.hunt(player);
        int bonus = hunt.intelBonus;
        // Storage is marked dirty only when something was spent. The returned value lies in -2 to
        // 2.
        if (bonus != 0) {
            hunt.intelBonus = 0;
            data.markDirty();
        }
        return bonus;
    }

    private static void adjustEventBonus(MinecraftServer server, UUID player, int delta) {
        HuntData data = HuntData.get(server);
        HuntData.Hunt hunt = data.hunt(player);
        // The bonus is clamped to -2 to 2. At 2, a report leaves it at 2. At -2, a kill leaves it
        // at -2.
        hunt.intelBonus = Math.max(-2, Math.min(2, hunt.intelBonus + delta));
        data.markDirty();
    }

    /** The subject a tagged probe works for, read from its tags. */
    public static UUID ownerOf(Mob probe) {
        // The first owner tag decides. A malformed one yields null without looking further.
        for (String tag : probe.entityTags()) {
            if (tag.startsWith(OWNER_PREFIX)) {
                try {
                    return UUID.fromString(tag.substring(OWNER_PREFIX.length()));
                } catch (IllegalArgumentException bad) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Re-adopt a tagged probe that is not tracked, resuming its stored clock. */
    public static void restore(Mob probe) {
        // An already tracked probe is left alone so its running clock is not reset.
        if (!probe.entityTags().contains(TAG_PROBE) || PROBES.containsKey(probe.getUUID())) {
            return;
        }
        UUID owner = ownerOf(probe);
        if (owner != null) {
            // lastTick starts at now, so time spent unloaded is never counted.
            long now = probe.level().getServer().overworld().getGameTime();
            PROBES.put(probe.getUUID(), new ProbeState(owner, probe.level().dimension(),
                    longTag(probe, ACTIVE_PREFIX, 0L), longTag(probe, SAW_PREFIX, -1L), now));
        }
    }

    /** Write the current mission clock back into the entity tags. */
    private static void persistClock(Mob probe, ProbeState s) {
        replaceLongTag(probe, ACTIVE_PREFIX, s.activeTicks);
        replaceLongTag(probe, SAW_PREFIX, s.sawAt);
    }

    private static long longTag(Mob probe, String prefix, long fallback) {
        for (String tag : probe.entityTags()) {
            // The first matching tag decides, and an unparsable value gives the fallback.
            if (tag.startsWith(prefix)) {
                try {
                    return Long.parseLong(tag.substring(prefix.length()));
                } catch (NumberFormatException bad) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    private static void replaceLongTag(Mob probe, String prefix, long value) {
        // Old values are removed first so one tag per prefix remains, since longTag reads only the
        // first match.
        for (String tag : Set.copyOf(probe.entityTags())) {
            if (tag.startsWith(prefix)) {
                probe.removeTag(tag);
            }
        }
        probe.addTag(prefix + value);
    }

    private static void clearMissionTags(Mob probe) {
        probe.removeTag(TAG_PROBE);
        for (String tag : Set.copyOf(probe.entityTags())) {
            if (tag.startsWith(OWNER_PREFIX) || tag.startsWith(ACTIVE_PREFIX)
                    || tag.startsWith(SAW_PREFIX)) {
                probe.removeTag(tag);
            }
        }
    }
}
