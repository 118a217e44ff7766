/*
 * Drives expanding ground rings and ground-skating lines that advance one step each time tick is
 * called. Both kinds wait in static lists shared by all levels until they finish. Each record
 * keeps its progress in a one-element array so tick can advance it in place. A line that reaches a
 * player detonates into a small ring with no damage, and resetTransient drops everything still in
 * flight.
 */
package net.belnenor.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Traveling ground effects — expanding rings and skating ground lines.
 */
public final class FxWaves {

  /** What kind of impact a ring reads as — geometry stays the same, Fx family changes. */
  public enum Style { QUAKE, DREAD, BLOOD }

  /**
   * state[0] holds the current radius; dirX and dirZ on Line form a unit vector, and traveled[0]
   * holds the distance covered.
   */
  private record Ring(ServerLevel level, double x, double y, double z, double maxRadius,
      double damage, Style style, double[] state) {}
  private record Line(ServerLevel level, double x, double z, double dirX, double dirZ, double range,
      float damage, double[] traveled) {}

  private static final List<Ring> RINGS = new ArrayList<>();
  private static final List<Line> LINES = new ArrayList<>();

  private FxWaves() {}

  /** Drops all rings and lines still in flight. */
  public static void resetTransient() {
    RINGS.clear();
    LINES.clear();
  }

  public static void ring(ServerLevel level, double x, double y, double z, double maxRadius,
      double damage) {
    ring(level, x, y, z, maxRadius, damage, Style.QUAKE);
  }

  public static void ring(ServerLevel level, double x, double y, double z, double maxRadius,
      double damage, Style style) {
    RINGS.add(new Ring(level, x, y, z, maxRadius, damage, style, new double[] {1.5}));
  }

  public static void seismicLine(ServerLevel level, double x, double z, double tx, double tz,
      float damage) {
    double dx = tx - x;
    double dz = tz - z;
    double len = Math.max(0.001, Math.sqrt((dx * dx) + (dz * dz)));
    // The range runs 6 blocks past the target and is capped at 34: a target 10 away gives 16, one
    // 40 away gives 34. The 0.001 floor avoids dividing by zero when the target is the start
    // point.
    LINES.add(new Line(level, x, z, dx / len, dz / len, Math.min(34.0, len + 6.0), damage, new double[] {1.0}));
  }

  public static void tick(MinecraftServer server) {
    Iterator<Ring> it = RINGS.iterator();
    while (it.hasNext()) {
      Ring ring = it.next();
      double radius = ring.state()[0];
      // The size test runs before drawing, so the radius drawn this tick is always below
      // maxRadius.
      if (radius >= ring.maxRadius()) {
        it.remove();
        continue;
      }
      ring.state()[0] = radius + 0.9;
      // Point count grows with the radius but never drops below 10: radius 1.5 gives 10, radius 10
      // gives 32.
      int points = Math.max(10, (int) (radius * 3.2));
      for (int i = 0; i < points; i++) {
        double a = (((double) i) * Math.PI * 2.0) / points;
        double px = ring.x() + (Math.cos(a) * radius);
        double pz = ring.z() + (Math.sin(a) * radius);
        double py = groundY(ring.level(), px, ring.y(), pz);
        switch (ring.style()) {
          case DREAD -> Fx.dreadRing(ring.level(), px, py, pz, 1.6);
          case BLOOD -> Fx.bloodRing(ring.level(), px, py, pz, 1.6);
          default -> Fx.shockwave(ring.level(), px, py, pz, 1.6);
        }
        if (i % 5 == 0) {
          ring.level().sendParticles(ParticleTypes.CLOUD, px, py + 0.2, pz, 1, 0.1, 0.05, 0.1, 0.02);
        }
      }
      if (ring.damage() > 0) {
        for (Player p : ring.level().getEntitiesOfClass(Player.class, new AABB(
            ring.x() - radius - 1, ring.y() - 3, ring.z() - radius - 1,
            ring.x() + radius + 1, ring.y() + 4, ring.z() + radius + 1))) {
          double d = Math.sqrt(((p.getX() - ring.x()) * (p.getX() - ring.x())) + ((p.getZ() - ring.z()) * (p.getZ() - ring.z())));
          // The band is 2.4 wide while the radius grows 0.9 per tick, so a player standing at
          // distance 5 passes at radii 4.2, 5.1 and 6.0, three ticks in a row.
          if (Math.abs(d - radius) < 1.2 && !p.isCreative() && !p.isSpectator()) {
            p.hurtServer(ring.level(), ring.level().damageSources().generic(), (float) ring.damage());
            // Knockback points away from the center; dividing by at least 1 shrinks the push for
            // players within one block of it.
            p.push((p.getX() - ring.x()) / Math.max(1, d) * 0.8, 0.5, (p.getZ() - ring.z()) / Math.max(1, d) * 0.8);
            p.hurtMarked = true;
          }
        }
      }
    }
    // Skating ground lines: hug the terrain, erupt where they catch someone.
    Iterator<Line> lineIt = LINES.iterator();
    while (lineIt.hasNext()) {
      Line line = lineIt.next();
      double traveled = line.traveled()[0];
      if (traveled >= line.range()) {
        lineIt.remove();
        continue;
      }
      line.traveled()[0] = traveled + 1.25;
      double px = line.x() + (line.dirX() * traveled);
      double pz = line.z() + (line.dirZ() * traveled);
      double startY = line.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
          BlockPos.containing(line.x(), 0, line.z())).getY();
      double py = groundY(line.level(), px, startY, pz);
      line.level().sendParticles(ParticleTypes.CLOUD, px, py + 0.15, pz, 3, 0.35, 0.05, 0.35, 0.03);
      Fx.shockwave(line.level(), px, py, pz, 1.1);
      // traveled runs 1, 2.25, 3.5, 4.75 and so on, so the sound plays on the steps that truncate
      // to 4, 8 and 12.
      if (((int) traveled) % 4 == 0) {
        line.level().playSound(null, px, py, pz, SoundEvents.STONE_STEP, SoundSource.HOSTILE, 1.6f, 0.4f);
      }
      for (Player p : line.level().getEntitiesOfClass(Player.class, new AABB(
          px - 1.6, py - 2.0, pz - 1.6, px + 1.6, py + 3.0, pz + 1.6))) {
        if (p.isCreative() || p.isSpectator()) continue;
        // Removing and then breaking means the line hits only the first non-creative,
        // non-spectator player found, then ends.
        lineIt.remove();
        p.hurtServer(line.level(), line.level().damageSources().generic(), line.damage());
        Fx.debris(line.level(), px, py + 0.3, pz, 24, 1.2);
        p.push(line.dirX() * 1.2, 1.15, line.dirZ() * 1.2);
        p.hurtMarked = true;
        // The line detonates on contact.
        line.level().playSound(null, px, py, pz, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.2f, 0.45f);
        // This ring joins RINGS after the ring loop has finished, so it first expands on the next
        // tick.
        ring(line.level(), px, py, pz, 5.0, 0.0);
        Fx.embers(line.level(), px, py + 0.5, pz, 20, 1.2);
        break;
      }
    }
  }

  private static double groundY(ServerLevel level, double x, double nearY, double z) {
    BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.containing(x, nearY, z));
    // Keeps the given height when the column top is more than 12 blocks off: near 64, a top of 70
    // gives 70.1 but a top of 80 gives 64.
    return Math.abs(top.getY() - nearY) > 12 ? nearY : top.getY() + 0.1;
  }
}
