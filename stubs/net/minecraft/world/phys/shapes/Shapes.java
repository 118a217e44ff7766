// Stand-in for Minecraft's Shapes: makes block shapes.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(0, 0, 0, 1, 1, 1);
    private static final VoxelShape EMPTY = new VoxelShape(0, 0, 0, 0, 0, 0);

    private Shapes() {}

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // This stub rejects any box reaching outside 0..1 and never compares min with max, unlike
        // Minecraft, whose Shapes.box accepts boxes beyond the block and throws only when a min
        // exceeds its max.
        if (minX < 0 || minY < 0 || minZ < 0 || maxX > 1 || maxY > 1 || maxZ > 1) {
            throw new IllegalArgumentException("Box outside the block space");
        }
        return new VoxelShape(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
