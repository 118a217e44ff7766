package net.belnenor.learning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.belnenor.director.DirectorState;
import net.belnenor.squad.SquadManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Counter-raid timing learning. Per player, a 24-bin histogram of hours spent awake ages
 * with decay; sleeping sets the base position. A counter-raid fires when the player ventures
 * beyond 200 blocks from the base and comes back within 150, bounded by a director spend,
 * a per-player one-day cooldown and a minimum threat level of 40.
 */
public final class Timings {

    private Timings() {}

    // transient — cleared by resetTransient
    // rolling state per player: 0 = away-from-base flag, 1 = last observed distance to the base;
    // "approaching" is inferred from the live distance closing, so no extra sampling cost
    private static final java.util.Map<java.util.UUID, double[]> EXCURSION = new HashMap<>();
    private static final java.util.Map<java.util.UUID, Long> LAST_INTERCEPT = new HashMap<>();

    private static final double OUT_DISTANCE = 200.0;
    private static final double INTERCEPT_DISTANCE = 150.0;
    private static final int MIN_TL = 40;
    private static final double PRESSURE_COST = 10.0;

    /**
     * Clears both the excursion flags and the intercept cooldowns; tracking restarts unflagged
     * afterwards.
     */
    public static void resetTransient() {
        EXCURSION.clear();
        LAST_INTERCEPT.clear();
    }

    /** Per-second: update the habit histogram and watch for an away-and-back-in excursion. */
    public static void tick(ServerPlayer player, DirectorState state, double tl) {
        if (!(player.level() instanceof ServerLevel level)) return;
        HuntData data = HuntData.get(level.getServer());
        HuntData.Hunt hunt = data.hunt(player.getUUID());

        // Day-relative bin: clock tick 13500 of the day falls in bin 13. The index stays within
        // 0..23 only while the clock is non-negative.
        int hour = (int) ((level.getOverworldClockTime() % 24000) / 1000);
        // Called once per second, so an hour's weight halves after roughly 693 calls (0.999^693 ≈
        // 0.5).
        for (int i = 0; i < 24; i++) hunt.hours[i] *= 0.999; // gentle aging
        hunt.hours[hour] += player.isSleeping() ? 0.0 : 1.0;
        // The base is wherever the player was last seen asleep and moves with every later sleep.
        if (player.isSleeping()) hunt.basePos = player.blockPosition().asLong();
        data.markDirty();

        // Long.MIN_VALUE means no sleep has been seen yet; until one is, no excursion is tracked.
        if (hunt.basePos == Long.MIN_VALUE) return; // no base yet
        BlockPos base = BlockPos.of(hunt.basePos);
        double dist = Math.sqrt(player.blockPosition().distSqr(base));
        // Seeding the last distance with the current one keeps the first sample from looking like
        // an approach.
        double[] st = EXCURSION.computeIfAbsent(player.getUUID(), k -> new double[] { 0, dist });
        double last = st[1];
        st[1] = dist;

        if (st[0] == 0.0 && dist > OUT_DISTANCE) st[0] = 1.0; // ventured out
        else if (st[0] == 1.0 && dist < INTERCEPT_DISTANCE && dist < last - 1.0) {
            // The flag is cleared before the attempt, so a refused intercept still ends the
            // excursion. The player must pass 200 blocks again.
            st[0] = 0.0; // circled back in — counter-raid
            maybeIntercept(player, level, state, tl, base);
        } else if (st[0] == 1.0 && dist < 48.0) {
            st[0] = 0.0; // came home directly, no raid
        }
    }

    private static void maybeIntercept(ServerPlayer player, ServerLevel level,
        DirectorState state, double tl, BlockPos base) {
        long now = level.getGameTime();
        // The cooldown is 24000 game ticks. With no stored time the default 0 also blocks
        // intercepts until game time reaches 24000.
        if (tl < MIN_TL || now < LAST_INTERCEPT.getOrDefault(player.getUUID(), 0L) + 24000) return;
        // The cost is charged before the cooldown is stamped, so a refused spend leaves the
        // cooldown untouched.
        if (!state.spend(PRESSURE_COST, 0.1)) return;
        LAST_INTERCEPT.put(player.getUUID(), now);

        double dx = base.getX() - player.getX(), dz = base.getZ() - player.getZ();
        // Floored at 1 so a player standing on the base column does not divide by zero.
        double len = Math.max(1, Math.sqrt(dx * dx + dz * dz));
        List<Mob> squad = new ArrayList<>();
        // 2 or 3 mobs.
        int n = 2 + player.getRandom().nextInt(2);
        for (int i = 0; i < n; i++) {
            double ahead = 40 + player.getRandom().nextInt(15);
            // Each spot sits 40–54 blocks ahead toward the base, shifted up to 12 blocks either
            // side along the perpendicular (-dz, dx).
            double side = (player.getRandom().nextDouble() - 0.5) * 24;
            // step toward the base with perpendicular scatter, surface-snapped
            BlockPos spot = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos((int) (player.getX() + dx / len * ahead + (-dz / len) * side),
                0, (int) (player.getZ() + dz / len * ahead + (dx / len) * side)));
            // One in three is a skeleton.
            var type = player.getRandom().nextInt(3) == 0
                ? EntityTypes.SKELETON : EntityTypes.ZOMBIE;
            Mob mob = (Mob) type.spawn(level, spot, EntitySpawnReason.EVENT);
            // Failed spawns are skipped, so the squad can hold fewer than n mobs. Persistence
            // keeps the survivors from despawning.
            if (mob != null) { mob.setPersistenceRequired(); squad.add(mob); }
        }
        // the intercept squad answers to the player it was raised against
        SquadManager.form(squad, player.getUUID());
    }
}
