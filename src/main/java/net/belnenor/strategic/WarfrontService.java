/*
 * Wraps read-modify-write steps on WarfrontData: each helper takes the stored cell or
 * FrontCell.UNKNOWN, applies decayTo(now) before the change, and stores the result through
 * WarfrontData.put.
 */
package net.belnenor.strategic;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Load/mutate/save helpers for warfront cells. */
public final class WarfrontService {
    private WarfrontService() {}

    public static FrontCellKey keyOf(UUID coalitionId, String dimension, BlockPos position) {
        return FrontCellKey.of(coalitionId, dimension, position);
    }
    public static FrontCellKey keyOf(UUID coalitionId, ResourceKey<Level> dimension, BlockPos position) {
        return FrontCellKey.of(coalitionId, dimension, position);
    }

    public static FrontCell reveal(WarfrontData data, FrontCellKey key, long now) {
        // reveal and applyInfluence return the computed cell even when put refuses it, for example
        // on a read-only schema or a full coalition, so the returned cell may differ from what is
        // stored.
        FrontCell current = data.cell(key).orElse(FrontCell.UNKNOWN).decayTo(now).reveal(now);
        data.put(key, current);
        return current;
    }

    public static FrontCell applyInfluence(WarfrontData data, FrontCellKey key, double hordeDelta,
                                           double coalitionDelta, long now) {
        FrontCell current = data.cell(key).orElse(FrontCell.UNKNOWN).decayTo(now)
                .addInfluence(hordeDelta, coalitionDelta, now);
        data.put(key, current);
        return current;
    }

    public static boolean attachSite(WarfrontData data, FrontCellKey key, UUID siteId, long now) {
        FrontCell current = data.cell(key).orElse(FrontCell.UNKNOWN).decayTo(now);
        FrontCell next = current.withSite(siteId, now);
        // Returns true only when adding the site changed the cell and put accepted it; when the
        // cell is unchanged, the decayed cell is not written either.
        return !next.equals(current) && data.put(key, next);
    }

    public static boolean detachSite(WarfrontData data, FrontCellKey key, UUID siteId, long now) {
        FrontCell current = data.cell(key).orElse(FrontCell.UNKNOWN).decayTo(now);
        FrontCell next = current.withoutSite(siteId, now);
        // Follows the same rule as attachSite: false when the cell is unchanged or put rejects the
        // write.
        return !next.equals(current) && data.put(key, next);
    }
}
