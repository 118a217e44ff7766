package net.belnenor.warbrain;

/**
 * Small fixed-step ballistic model. It does not inspect blocks directly; callers pass a landing height
 * from a vanilla heightmap so the exact prediction stays deterministic and testable.
 */
public final class BallisticTrajectory {
    public record Point(double x, double y, double z) {
        Point add(Point o) { return new Point(x + o.x, y + o.y, z + o.z); }
    }

    public record Prediction(Point position, int ticks, double apexY) {}

    private BallisticTrajectory() {}

    /** Per-tick update: position += velocity, then velocity *= drag and gravity is subtracted from y. */
    public static Prediction predict(Point start, Point velocity, double gravityPerTick, double drag, int maxTicks) {
        Point p = start;
        Point v = velocity;
        double apex = start.y();
        // maxTicks is clamped to 1..80, so zero or a negative value still simulates one tick. The
        // apex starts at start.y, so a body that only falls reports its starting height.
        int ticks = Math.max(1, Math.min(80, maxTicks));
        for (int i = 0; i < ticks; i++) {
            p = p.add(v);
            apex = Math.max(apex, p.y());
            v = new Point(v.x() * drag, v.y() * drag - gravityPerTick, v.z() * drag);
        }
        return new Prediction(p, ticks, apex);
    }

    /** First simulated tick where a descending body reaches landingHeight; clamps to maxTicks. */
    public static int ticksUntilHeight(Point start, Point velocity, double landingHeight,
            double gravityPerTick, double drag, int maxTicks) {
        Point p = start;
        Point v = velocity;
        int horizon = Math.max(1, Math.min(100, maxTicks));
        for (int i = 1; i <= horizon; i++) {
            p = p.add(v);
            // Landing counts only while descending. A body thrown upward from below landingHeight
            // is not reported as landed on its first tick.
            if (p.y() <= landingHeight && v.y() <= 0.0) return i;
            v = new Point(v.x() * drag, v.y() * drag - gravityPerTick, v.z() * drag);
        }
        // If the height is never reached, this returns the horizon, which looks the same as
        // landing on the last tick.
        return horizon;
    }
}
