/*
 * Turns a mob into a watcher that shadows one player at 38 to 58 blocks, never attacks, and
 * eventually leaves. install claims the mob for the player, swaps in a fresh subject tag and adds
 * the goal at priority 0; restore rebuilds the goal from those tags. Each tick the mob holds the
 * distance band and counts ticks spent inside it, plus consecutive ticks the player stares at it.
 * Reaching 1200 observed ticks adds 3 pressure to the player's director state and notes intel
 * progress. That, or 40 ticks of stare, sends it 40 blocks away, after which it is discarded; it
 * is discarded at once if the player is unavailable.
 */
package net.belnenor.behavior;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.belnenor.bloodline.Bloodline;
import net.belnenor.director.DirectorData;
import net.belnenor.general.Fact;
import net.belnenor.general.General;
import net.belnenor.learning.EncounterTracker;
import net.belnenor.squad.SquadManager;
import net.belnenor.threat.ThreatManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class WatcherGoal extends Goal {
    public static final String TAG = "escalation.watcher";
    private static final String SUBJECT_PREFIX = "escalation.watcher_subject:";
    private static final double HOLD_MIN = 38.0;
    private static final double HOLD_MAX = 58.0;
    private static final int REPORT_TICKS = 1_200;
    private static final int STARE_LIMIT = 40;

    private final PathfinderMob watcher;
    private final UUID subjectId;
    private int observed;
    private int stared;
    private boolean leaving;
    private int leavingTicks;

    public WatcherGoal(PathfinderMob watcher, UUID subjectId) {
        this.watcher = watcher;
        this.subjectId = subjectId;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
    }

    public static void install(PathfinderMob watcher, UUID subjectId) {
        SquadManager.claimFor(watcher, subjectId);
        for (String tag : Set.copyOf(watcher.entityTags())) {
            if (tag.startsWith(SUBJECT_PREFIX)) {
                watcher.removeTag(tag);
            }
        }
        watcher.addTag(TAG);
        watcher.addTag(SUBJECT_PREFIX + subjectId);
        watcher.goalSelector.addGoal(0, new WatcherGoal(watcher, subjectId));
    }

    /**
     * Returns true for mobs without the watcher tag, since there is nothing to restore, and for
     * restored watchers. It returns false only when a watcher has no readable subject tag, leaving
     * the caller to decide what to do.
     */
    public static boolean restore(PathfinderMob watcher) {
        if (!watcher.entityTags().contains(TAG)) {
            return true;
        }
        UUID subject = subjectOf(watcher);
        if (subject == null) {
            return false;
        }
        watcher.goalSelector.addGoal(0, new WatcherGoal(watcher, subject));
        return true;
    }

    /**
     * Reads the first subject tag only; a malformed UUID yields null rather than a search for
     * another tag.
     */
    public static UUID subjectOf(Mob watcher) {
        for (String tag : watcher.entityTags()) {
            if (tag.startsWith(SUBJECT_PREFIX)) {
                try {
                    return UUID.fromString(tag.substring(SUBJECT_PREFIX.length()));
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public boolean canUse() {
        // canContinueToUse is not overridden, so the goal keeps running for as long as the tag is
        // present.
        return watcher.entityTags().contains(TAG);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (!(watcher.level() instanceof ServerLevel level)) {
            return;
        }
        // Clearing the target every tick, together with the TARGET flag, keeps the watcher from
        // fighting.
        watcher.setTarget(null);
        ServerPlayer subject = level.getServer().getPlayerList().getPlayer(subjectId);
        if (subject == null || subject.level() != level || !subject.isAlive() || !ThreatManager.isEligiblePlayer(subject)) {
            discardWatcher();
            return;
        }
        if (leaving) {
            // The watcher leaves for at most 200 ticks, or until it is over 80 blocks away (6400
            // squared), and is then removed.
            if (++leavingTicks > 200 || watcher.distanceToSqr(subject) > 6_400.0) {
                discardWatcher();
            }
            return;
        }
        // Example: at 30 blocks it heads 20 blocks further out; at 70 it walks closer at speed
        // 0.85; at 45 it stands still and the tick counts as observed.
        double dist = Math.sqrt(watcher.distanceToSqr(subject));
        watcher.getLookControl().setLookAt(subject, 20.0F, 20.0F);
        if (dist < HOLD_MIN) {
            moveAway(subject, 20.0);
        } else if (dist > HOLD_MAX) {
            watcher.getNavigation().moveTo(subject, 0.85);
        } else {
            watcher.getNavigation().stop();
            observed++;
        }
        Vec3 toWatcher = watcher.getEyePosition().subtract(subject.getEyePosition()).normalize();
        // A dot product above 0.985 means the watcher sits within about ten degrees of the
        // player's view direction. Any tick without this resets the count, so 40 consecutive ticks
        // are needed.
        boolean stareBack = subject.getViewVector(1.0F).dot(toWatcher) > 0.985 && subject.hasLineOfSight(watcher);
        stared = stareBack ? stared + 1 : 0;
        // observed never resets, so time spent in the band adds up across approaches. Being stared
        // down alone makes it leave without a report, and because leaving returns early above, the
        // report runs once.
        if (stared >= STARE_LIMIT || observed >= REPORT_TICKS) {
            if (observed >= REPORT_TICKS) {
                DirectorData data = DirectorData.get(level.getServer());
                data.state(subjectId).addPressure(3.0);
                data.markDirty();
                General.noteGoalProgress(watcher, Fact.INTEL, 1.0);
            }
            leaving = true;
            moveAway(subject, 40.0);
        }
    }

    /**
     * Targets a point along the horizontal line from the player through the watcher, at the
     * watcher's current height. The 0.001 floor avoids dividing by zero when the two stand at the
     * same x and z.
     */
    private void moveAway(ServerPlayer subject, double blocks) {
        double dx = watcher.getX() - subject.getX();
        double dz = watcher.getZ() - subject.getZ();
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        watcher.getNavigation().moveTo(watcher.getX() + dx / len * blocks, watcher.getY(), watcher.getZ() + dz / len * blocks, 0.9);
    }

    /**
     * Unregisters the mob from its squad, encounter and bloodline records before removing it.
     */
    private void discardWatcher() {
        SquadManager.detach(watcher);
        EncounterTracker.cancel(watcher);
        Bloodline.forget(watcher);
        watcher.discard();
    }
}
