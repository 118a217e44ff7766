/*
 * Runs per-player diplomacy at dawn and dusk, keeping all of its state in the player's
 * SovereignData mind as marks, scalars and labels. At dawn, high respect at threat 55 or more
 * opens a withdrawal era. When that era expires, pressure rises by 35. Outside an era, dawn has a
 * 12% chance to place a tribute barrel near the player's base. placeDemand writes the barrel
 * position, dimension, deadline and demand value, which dusk reads back once the deadline passes.
 * dusk drains matching valuables from the barrel, then grants a truce or forces a siege.
 */
package net.belnenor.sovereign;

import net.belnenor.director.DirectorRuntime;
import net.belnenor.director.DirectorState;
import net.belnenor.learning.HuntData;
import net.belnenor.util.MindLog;
import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The night's diplomacy: a respected player earns a quiet withdrawal era,
 * and the night may demand a tribute barrel, granting a truce when it is
 * filled and forcing a siege when it is not.
 */
public final class Diplomat {

    private Diplomat() {
    }

    /**
     * Respect must strictly exceed 0.75, and threat must also be at least 55.
     */
    private static final double RESPECT_WITHDRAW = 0.75;
    private static final long WITHDRAW_TICKS = 20L * 60 * 100;    // ~5 days
    /**
     * The truce lasts 72,000 game ticks. While it runs, dawn places no new demand.
     */
    private static final long TRUCE_TICKS = 20L * 60 * 60;

    /** Withdrawal era, its return, and the chance of a tribute demand. */
    static void dawn(MinecraftServer server, ServerPlayer player, DirectorState state,
                     double tl, double day) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        SovereignData data = SovereignData.get(server);
        SovereignData.Mind mind = data.mind(player.getUUID());
        long now = level.getGameTime();
        // A value of 0 means no era is running or pending.
        long withdrawUntil = mind.mark("withdraw_until", 0);
        // Unset respect counts as 0.3. Returning here means no demand can be placed on the dawn
        // that opens the era.
        if (withdrawUntil == 0 && mind.get("respect", 0.3) > RESPECT_WITHDRAW && tl >= 55) {
            mind.marks.put("withdraw_until", now + WITHDRAW_TICKS);
            mind.scalars.put("respect", 0.5); // the gift is spent; earn it again
            data.markDirty();
            MindLog.log(server, "DIPLOMAT", "WITHDRAWAL ERA begins (respect earned it): 5 quiet days, then the return");
            player.sendSystemMessage(Component.literal(
                    "§8The dark grows quiet around you. It has learned your name."));
            return;
        }
        // The local withdrawUntil still holds the old value, so the demand check below stays
        // blocked on the same dawn the era ends.
        if (withdrawUntil != 0 && now >= withdrawUntil) {
            mind.marks.remove("withdraw_until");
            data.markDirty();
            state.addPressure(35);
            player.sendSystemMessage(Component.literal("§4It is done waiting."));
        }
        // Dare to ask.
        if (mind.mark("demand_deadline", 0) == 0
                && now >= mind.mark("truce_until", 0)
                && withdrawUntil == 0
                && state.pressure() >= 60
                && tl >= 45
                && between(mind.get("respect", 0.3), 0.25, 0.85)
                && player.getRandom().nextFloat() < 0.12f) {
            // placeDemand may return without placing a barrel. Then no deadline is set, and a
            // later dawn can roll again.
            placeDemand(server, level, player, mind, tl, now);
            data.markDirty();
        }
    }

    /** Settles a tribute demand once its deadline has passed. */
    static void dusk(MinecraftServer server, ServerPlayer player, DirectorState state,
                     double tl, double day) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        SovereignData data = SovereignData.get(server);
        SovereignData.Mind mind = data.mind(player.getUUID());
        // The deadline is compared with overworld game time.
        long deadline = mind.mark("demand_deadline", 0);
        if (deadline != 0 && server.overworld().getGameTime() >= deadline) {
            mind.marks.remove("demand_deadline");
            // A missing barrel_pos mark reads as 0 and is unpacked as that position.
            BlockPos barrel = BlockPos.of(mind.mark("barrel_pos", 0));
            // The label is removed as it is read. A missing or unparseable id falls back to the
            // player's current level, and an unknown dimension leaves offered at 0, which means a
            // siege.
            String dimensionId = mind.labels.remove("barrel_dimension");
            Identifier parsedDimension = dimensionId == null ? null : Identifier.tryParse(dimensionId);
            ServerLevel demandLevel = parsedDimension == null ? level
                    : server.getLevel(ResourceKey.create(Registries.DIMENSION, parsedDimension));
            double demanded = mind.get("demand_value", 20);
            double offered = 0;
            if (demandLevel != null) {
                // Loading the chunk first lets drainOffering find the barrel's block entity even
                // when no one is nearby.
                demandLevel.getChunk(barrel);
                offered = drainOffering(demandLevel, barrel, demanded);
            }
            MindLog.log(server, "DIPLOMAT", String.format(
                    "tribute due: demanded %.0f offered %.0f -> %s",
                    demanded, offered, offered >= demanded ? "HONORED TRUCE" : "SIEGE"));
            if (offered >= demanded) {
                mind.marks.put("truce_until", level.getGameTime() + TRUCE_TICKS);
                state.grantQuiet(3.0);
                Sovereign.noteRespect(server, player.getUUID(), 0.05);
                player.sendSystemMessage(Component.literal(
                        "§7The offering is taken. The night keeps its word — three days."));
            } else {
                state.addPressure(20);
                player.sendSystemMessage(Component.literal(
                        "§4So be it."));
                // Forced: a broken truce is answered, not merely suspected.
                DirectorRuntime.forceSiege(
                        player, Math.min(100.0, tl + 10));
            }
            data.markDirty();
            return;
        }
    }

    private static void placeDemand(MinecraftServer server, ServerLevel level, ServerPlayer player,
                                    SovereignData.Mind mind, double tl, long now) {
        if (!WorldRules.mobGriefing(level)) {
            return; // nothing can be placed; the demand would never arrive
        }
        // Long.MIN_VALUE marks a player with no known base, so the player's own position is used.
        long basePacked = HuntData.get(server).hunt(player.getUUID()).basePos;
        BlockPos anchor = basePacked != Long.MIN_VALUE ? BlockPos.of(basePacked) : player.blockPosition();
        // The spot is a random point on a circle of radius 10 around the anchor, truncated to
        // whole blocks, then raised to the heightmap surface.
        double angle = player.getRandom().nextDouble() * Math.PI * 2;
        BlockPos spot = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos((int) (anchor.getX() + Math.cos(angle) * 10),
                        0, (int) (anchor.getZ() + Math.sin(angle) * 10)));
        // If the spot is unloaded, not air or already holds a block entity, nothing is placed and
        // no marks are written.
        if (!level.isLoaded(spot) || !level.getBlockState(spot).isAir()
                || level.getBlockEntity(spot) != null) {
            return;
        }
        level.setBlockAndUpdate(spot, Blocks.BARREL.defaultBlockState());
        // For example, threat 60 gives 12 + 15 = 27.
        int demand = 12 + (int) (tl / 4);
        mind.marks.put("barrel_pos", spot.asLong());
        // The deadline is 11,000 ticks after now. Until dusk clears it, dawn places no new demand.
        mind.marks.put("demand_deadline", now + 11_000);
        mind.labels.put("barrel_dimension", level.dimension().identifier().toString());
        mind.scalars.put("demand_value", (double) demand);
        level.playSound(null, spot, SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.HOSTILE, 2.5f, 0.35f);
        player.sendSystemMessage(Component.literal(
                "§4An offering barrel stands at your gate. Fill it — iron, gold, diamond — worth "
                        + demand + " iron, by nightfall. Or they come."));
    }

    /**
     * Takes only as many items as are still needed, slot by slot, and stops once the demand is
     * met. Items of other kinds are left alone. A demand of 20 paid in diamonds takes ceil(20/9) =
     * 3 of them and counts 27, so the total can overshoot.
     */
    private static double drainOffering(ServerLevel level, BlockPos pos, double demanded) {
        if (!(level.getBlockEntity(pos) instanceof Container barrel)) {
            return 0;
        }
        double value = 0;
        for (int i = 0; i < barrel.getContainerSize(); i++) {
            ItemStack stack = barrel.getItem(i);
            double per = stack.is(Items.IRON_INGOT) ? 1
                    : stack.is(Items.GOLD_INGOT) ? 3
                    : stack.is(Items.EMERALD) ? 4
                    : stack.is(Items.DIAMOND) ? 9
                    : stack.is(Items.NETHERITE_INGOT) ? 30 : 0;
            if (per > 0) {
                int needed = (int) Math.ceil((demanded - value) / per);
                int take = Math.min(stack.getCount(), Math.max(0, needed));
                if (take > 0) {
                    // Value is counted from what removeItem actually returned, not from the
                    // requested amount.
                    value += per * barrel.removeItem(i, take).getCount();
                }
            }
            if (value >= demanded) {
                break;
            }
        }
        return value;
    }

    private static boolean between(double v, double lo, double hi) {
        return v >= lo && v <= hi;
    }
}
