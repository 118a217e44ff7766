// Stand-in for Minecraft's Direction: the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x, y, z;

    Direction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getStepX() { return x; }

    public int getStepY() { return y; }

    public int getStepZ() { return z; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The horizontal direction a yaw (degrees, 0 = south) faces. */
    public static Direction fromYRot(double yRot) {
        int quarter = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return new Direction[] {SOUTH, WEST, NORTH, EAST}[quarter];
    }

    /**
     * Up and down come back unchanged here; Minecraft's getClockWise throws an
     * IllegalStateException for them.
     */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> this;
        };
    }

    /** The direction closest to the vector. */
    public static Direction getApproximateNearest(double dx, double dy, double dz) {
        // A zero vector gives DOWN here, since any dot product beats negative infinity; Minecraft
        // starts from Float.MIN_VALUE and gives NORTH.
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = dx * d.x + dy * d.y + dz * d.z;
            if (dot > bestDot) {
                best = d;
                bestDot = dot;
            }
        }
        return best;
    }

    /** The four horizontal directions. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL;

        private static final java.util.List<Direction> FACES = java.util.List.of(NORTH, EAST, SOUTH, WEST);

        public Direction getRandomDirection(net.minecraft.util.RandomSource random) { return FACES.get(random.nextInt(4)); }

        @Override
        public java.util.Iterator<Direction> iterator() { return FACES.iterator(); }
    }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
