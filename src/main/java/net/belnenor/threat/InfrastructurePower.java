/*
 * Counts storage, production, strategic and redstone blocks in a box around the player. The box
 * spans 17 × 9 × 17 = 2,601 positions and is scanned on every call. Each count is mapped through a
 * saturating curve, and the results are blended with the milestone fraction into a [0,1] score.
 */
package net.belnenor.threat;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Measures the player-built capacity around a player. */
public final class InfrastructurePower {
    /**
     * The radius applies on both sides of the player plus the centre, giving 17 columns per axis.
     */
    private static final int HORIZONTAL_RADIUS = 8;
    private static final int VERTICAL_RADIUS = 4;
    private static final Set<Block> STORAGE = Set.of(Blocks.CHEST, Blocks.TRAPPED_CHEST,
            Blocks.BARREL, Blocks.HOPPER, Blocks.DISPENSER, Blocks.DROPPER);
    private static final Set<Block> PRODUCTION = Set.of(Blocks.FURNACE, Blocks.BLAST_FURNACE,
            Blocks.SMOKER, Blocks.BREWING_STAND, Blocks.ENCHANTING_TABLE, Blocks.ANVIL,
            Blocks.CHIPPED_ANVIL, Blocks.DAMAGED_ANVIL, Blocks.SMITHING_TABLE,
            Blocks.STONECUTTER, Blocks.LOOM, Blocks.GRINDSTONE);
    private static final Set<Block> STRATEGIC = Set.of(Blocks.BEACON, Blocks.CONDUIT,
            Blocks.RESPAWN_ANCHOR, Blocks.END_PORTAL_FRAME, Blocks.NETHER_PORTAL);

    private InfrastructurePower() {}

    /**
     * @param progressionMilestones number of progression milestones reached
     */
    public static double evaluate(ServerPlayer player, int progressionMilestones) {
        BlockPos origin = player.blockPosition();
        int storage = 0, production = 0, strategic = 0, redstone = 0;
        for (int y = -VERTICAL_RADIUS; y <= VERTICAL_RADIUS; y++) {
            for (int x = -HORIZONTAL_RADIUS; x <= HORIZONTAL_RADIUS; x++) {
                for (int z = -HORIZONTAL_RADIUS; z <= HORIZONTAL_RADIUS; z++) {
                    Block block = player.level().getBlockState(origin.offset(x, y, z)).getBlock();
                    if (STORAGE.contains(block)) storage++;
                    if (PRODUCTION.contains(block)) production++;
                    if (STRATEGIC.contains(block)) strategic++;
                    if (block == Blocks.REDSTONE_WIRE || block == Blocks.REPEATER
                            || block == Blocks.COMPARATOR || block == Blocks.OBSERVER
                            || block == Blocks.PISTON || block == Blocks.STICKY_PISTON) redstone++;
                }
            }
        }

        // Milestones scale linearly and cap at 7. A negative count contributes negatively until
        // the final clamp.
        double milestones = Math.min(1.0, progressionMilestones / 7.0);
        // A count equal to the second argument scores 0.5; for example, 10 storage blocks score
        // 0.5 and 30 score 0.75.
        double storageScore = saturating(storage, 10.0);
        double productionScore = saturating(production, 8.0);
        double automationScore = saturating(redstone, 16.0);
        double strategicScore = saturating(strategic, 3.0);
        // The weights sum to 1.0, so the clamp only matters for negative milestone input.
        return clamp01(milestones * 0.35 + storageScore * 0.20 + productionScore * 0.25
                + automationScore * 0.10 + strategicScore * 0.10);
    }

    /**
     * The curve approaches 1 without reaching it, and zero or negative counts score 0.
     */
    private static double saturating(double value, double halfLife) {
        return value <= 0.0 ? 0.0 : value / (value + halfLife);
    }

    private static double clamp01(double value) { return Math.max(0.0, Math.min(1.0, value)); }
}
