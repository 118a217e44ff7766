/*
 * Condenses a player's movement, predicted landing point, surrounding cover and the state of a
 * unit map into one Situation record. analyze first classifies motion from the player's height
 * above the heightmap surface. It then runs BallisticTrajectory in two passes: one fixed-length
 * rollout picks the column whose heightmap height serves as the landing height, and a tick search
 * plus a second rollout find when and where that height is reached. A single pass over the units
 * counts living mobs, their sight lines and height spread, and tallies unit kinds.
 * Situation.signature buckets the result into a short string key.
 */
package net.belnenor.warbrain;

import java.util.Map;
import java.util.UUID;

import net.belnenor.util.PlayerMotion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Orthogonal battlefield classification. Movement mechanics, cover, visibility, and conscript roles are compressed into
 * a small situation vector.
 */
public final class BattlefieldBrain {
    public enum Motion { GROUNDED, JUMPING, FALLING, GLIDING, FLYING, WATERBORNE, PERCHED, BURROWED }

    /**
     * lineOfSightFraction lies between 0 and 1, and formationVerticalSpread is 0 unless at least
     * two unit mobs are alive.
     */
    public record Situation(Motion motion, double altitude, Vec3 predictedLanding, int landingTicks,
            double lineOfSightFraction, double formationVerticalSpread, int coverFaces,
            int archers, int climbers, int blinkers, int bombers) {
        /**
         * WATERBORNE is not treated as airborne, even though the player is off the ground.
         */
        public boolean airborne() { return motion == Motion.JUMPING || motion == Motion.FALLING
                || motion == Motion.GLIDING || motion == Motion.FLYING; }

        public boolean sustainedFlight() { return motion == Motion.GLIDING || motion == Motion.FLYING; }

        public String signature() {
            // Example: FALLING at altitude 6.0, sight 0.5, 3 cover faces, 2 archers and no other
            // roles gives "FALLING:a2:s1:c1:r1000". Role counts only grow from zero, so signum
            // turns each one into a 0/1 presence flag.
            int altitudeBand = altitude >= 12.0 ? 3 : altitude >= 5.0 ? 2 : altitude >= 2.0 ? 1 : 0;
            int sightBand = lineOfSightFraction >= 0.66 ? 2 : lineOfSightFraction >= 0.25 ? 1 : 0;
            int coverBand = coverFaces >= 4 ? 2 : coverFaces >= 2 ? 1 : 0;
            return motion + ":a" + altitudeBand + ":s" + sightBand + ":c" + coverBand
                    + ":r" + Integer.signum(archers) + Integer.signum(climbers) + Integer.signum(blinkers)
                    + Integer.signum(bombers);
        }
    }

    private BattlefieldBrain() {}

    public static Situation analyze(ServerLevel level, ServerPlayer player, Map<UUID, Unit> units) {
        BlockPos vanillaGround = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                player.blockPosition());
        // Negative when the player is below the heightmap surface, as in a cave; motionOf relies
        // on this for BURROWED.
        double altitude = player.getY() - vanillaGround.getY();
        Motion motion = motionOf(player, altitude);
        Vec3 v = PlayerMotion.of(player);
        // Gliding gets light gravity and less drag; flying gets none, so its rollout is a straight
        // line slowed only by drag.
        double gravity = motion == Motion.GLIDING ? 0.018 : (motion == Motion.FLYING ? 0.0 : 0.08);
        double drag = motion == Motion.GLIDING ? 0.99 : 0.98;
        int maxRollout = motion == Motion.GLIDING || motion == Motion.FLYING ? 35 : 24;
        BallisticTrajectory.Point start = new BallisticTrajectory.Point(player.getX(), player.getY(), player.getZ());
        BallisticTrajectory.Point velocity = new BallisticTrajectory.Point(v.x, v.y, v.z);
        BallisticTrajectory.Prediction parabola = BallisticTrajectory.predict(start, velocity, gravity, drag,
                maxRollout);
        // The surface height under the end of the full rollout is used as the landing height for
        // the whole path, even if the player crosses other terrain on the way.
        BlockPos heightmap = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(parabola.position().x(), parabola.position().y(), parabola.position().z()));
        // With zero gravity a flying player is not assumed to descend, so the whole rollout length
        // is used. Otherwise ticksUntilHeight returns maxRollout when the height is never reached
        // while descending.
        int landingTicks = motion == Motion.FLYING
                ? maxRollout
                : BallisticTrajectory.ticksUntilHeight(start, velocity, heightmap.getY(), gravity, drag,
                        maxRollout);
        BallisticTrajectory.Prediction landing = BallisticTrajectory.predict(start, velocity, gravity, drag,
                landingTicks);
        // The y value is snapped to the surface height rather than the simulated y, which can
        // differ by up to one tick's fall.
        Vec3 predictedLanding = new Vec3(landing.position().x(), heightmap.getY(), landing.position().z());

        int alive = 0;
        int visible = 0;
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        int archers = 0;
        int climbers = 0;
        int blinkers = 0;
        int bombers = 0;
        // Role tallies run for every entry, so units whose mob is missing or dead still count as
        // archers, climbers and so on.
        for (Map.Entry<UUID, Unit> e : units.entrySet()) {
            if (level.getEntity(e.getKey()) instanceof Mob m && m.isAlive()) {
                alive++;
                if (m.hasLineOfSight(player)) visible++;
                low = Math.min(low, m.getY());
                high = Math.max(high, m.getY());
            }
            switch (e.getValue().kind) {
                case ARCHER -> archers++;
                case CLIMBER -> climbers++;
                case BLINKER -> blinkers++;
                case BOMBER -> bombers++;
                default -> { }
            }
        }
        int cover = 0;
        // All six faces count, including the block below, so a player standing on solid ground
        // already scores 1.
        for (Direction d : Direction.values()) {
            if (level.getBlockState(player.blockPosition().relative(d)).blocksMotion()) cover++;
        }
        return new Situation(motion, altitude, predictedLanding, landingTicks,
                alive == 0 ? 0.0 : (double) visible / alive, alive < 2 ? 0.0 : high - low, cover,
                archers, climbers, blinkers, bombers);
    }

    private static Motion motionOf(ServerPlayer player, double altitude) {
        // Ability flying and elytra gliding are checked before water and ground state, so they
        // take precedence.
        if (player.getAbilities().flying) return Motion.FLYING;
        if (player.isFallFlying()) return Motion.GLIDING;
        if (player.isInWater() && !player.onGround()) return Motion.WATERBORNE;
        // Upward speed above 0.05 blocks per tick counts as a jump; anything slower, including a
        // near-apex hover, counts as falling.
        if (!player.onGround()) return player.getDeltaMovement().y > 0.05 ? Motion.JUMPING : Motion.FALLING;
        // On the ground yet at least 3 blocks off the heightmap surface means standing on
        // something this heightmap ignores or on a raised ledge.
        if (altitude >= 3.0) return Motion.PERCHED;
        if (altitude <= -3.0) return Motion.BURROWED;
        return Motion.GROUNDED;
    }
}
