/*
 * Connects server strategic state to the war-table screen and registers the manual, snapshot and
 * action payloads. For each client action it re-checks the table, runs the matching coalition,
 * counterwar, siege or campaign call, reports the result in chat and sends a fresh snapshot. A
 * snapshot bundles the player's status lines, a title, a badge and a bitmask of the currently
 * available actions. openWarTable and syncHud push snapshots from the server without any request.
 */
package net.belnenor.network;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.belnenor.content.ContentKeys;
import net.belnenor.strategic.CampaignArc;
import net.belnenor.strategic.CoalitionService;
import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.WarOperation;
import net.belnenor.strategic.gameplay.CampaignRuntime;
import net.belnenor.strategic.gameplay.CounterwarRuntime;
import net.belnenor.strategic.gameplay.ObjectiveSiegeRuntime;
import net.belnenor.strategic.gameplay.StrategicHooks;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-authoritative bridge between durable strategic state and the Counterwar GUI. */
public final class StrategicNetwork {
    /**
     * Each action is its own bit, so actionMask can OR several of them into one int.
     */
    public static final int ACTION_CREATE_COALITION = 1;
    public static final int ACTION_DECLARE_STRONGHOLD = 2;
    public static final int ACTION_ACCEPT_COUNTERWAR = 4;
    public static final int ACTION_CLAIM_COUNTERWAR = 8;
    public static final int ACTION_START_SIEGE = 16;
    public static final int ACTION_END_SEVER = 32;
    public static final int ACTION_END_BIND = 64;
    public static final int ACTION_END_CHALLENGE = 128;
    public static final int ACTION_BRIEFING = 256;
    /**
     * This is a squared distance, giving a reach of 8 blocks.
     */
    private static final double TABLE_RANGE_SQR = 64.0;

    private StrategicNetwork() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(FieldManualOpenPayload.TYPE, FieldManualOpenPayload.STREAM_CODEC);
        registrar.playToClient(StrategicSnapshotPayload.TYPE, StrategicSnapshotPayload.STREAM_CODEC);
        registrar.playToServer(StrategicActionPayload.TYPE, StrategicActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        handleAction(player, payload);
                    }
                }));
    }

    public static boolean openWarTable(ServerPlayer player, BlockPos position) {
        if (!validTable(player, position)) {
            return false;
        }
        PacketDistributor.sendToPlayer(player, snapshot(player, position, true));
        return true;
    }

    public static void syncHud(ServerPlayer player) {
        // Uses the player's own position with openScreen false, so no table check is made.
        PacketDistributor.sendToPlayer(player, snapshot(player, player.blockPosition(), false));
    }

    private static void handleAction(ServerPlayer player, StrategicActionPayload request) {
        // The position comes from the client, so the table is checked again before any state is
        // touched.
        BlockPos table = BlockPos.of(request.tablePosition());
        if (!validTable(player, table)) {
            player.sendSystemMessage(Component.translatable("message.escalation.war_table.out_of_range"));
            return;
        }
        StrategicData data = StrategicData.get(player.level().getServer());
        // Game time comes from the overworld, so every dimension shares one clock.
        long now = player.level().getServer().overworld().getGameTime();
        String action = request.action();
        // Each branch yields a result enum or a plain string, and String.valueOf later turns
        // either into text for the player. Unknown names, including invalid, yield INVALID_ACTION.
        Object result = switch (action) {
            case "create_coalition" -> CoalitionService
                    .create(data, player.getUUID(), player.getName().getString() + "'s Coalition", now).result();
            case "declare_stronghold" -> StrategicHooks.declareStronghold(
                    player, table, player.getName().getString() + "'s Stronghold", 48).result();
            // If the player's coalition has no current operation, this yields NOT_FOUND without
            // calling acceptCounterwar.
            case "accept_counterwar" -> CounterwarRuntime.current(data, coalitionId(data, player))
                    .map(operation -> StrategicHooks.acceptCounterwar(player, operation.id()).result())
                    .orElse(CounterwarRuntime.Result.NOT_FOUND);
            case "claim_counterwar" -> {
                WarOperation operation = claimableReward(data, player);
                yield operation == null ? CounterwarRuntime.Result.NOT_FOUND
                        : StrategicHooks.claimCounterwarReward(player, operation.id()).result();
            }
            case "start_siege" -> {
                // Sieges target the coalition's primary stronghold; with no coalition or no
                // primary stronghold the result is NOT_FOUND.
                CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
                UUID stronghold = coalition == null ? null : coalition.primaryStrongholdId().orElse(null);
                yield stronghold == null ? ObjectiveSiegeRuntime.Result.NOT_FOUND
                        : StrategicHooks.startObjectiveSiege(player, stronghold).result();
            }
            case "end_sever" -> StrategicHooks.chooseCampaignEnding(player, CampaignArc.Ending.SEVER).result();
            case "end_bind" -> StrategicHooks.chooseCampaignEnding(player, CampaignArc.Ending.BIND).result();
            case "end_challenge" -> StrategicHooks.chooseCampaignEnding(player, CampaignArc.Ending.CHALLENGE).result();
            case "briefing" -> "SUCCESS";
            case "refresh" -> "SUCCESS";
            default -> "INVALID_ACTION";
        };
        if (action.equals("briefing")) {
            StrategicHooks.sendBriefing(player);
        }
        // Refresh and briefing are silent. Every other action, even a failed one, gets a chat line
        // in readable form, so claim_counterwar and NOT_FOUND become Claim counterwar and Not
        // found.
        if (!action.equals("refresh") && !action.equals("briefing")) {
            player.sendSystemMessage(Component.translatable(
                    "message.escalation.war_table.action_result",
                    readable(action), readable(String.valueOf(result))));
        }
        // A snapshot follows every action that passes the table check, whether or not the action
        // succeeded.
        PacketDistributor.sendToPlayer(player, snapshot(player, table, true));
    }

    private static StrategicSnapshotPayload snapshot(ServerPlayer player, BlockPos table, boolean open) {
        StrategicData data = StrategicData.get(player.level().getServer());
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        // At most 12 lines are kept, the same cap the snapshot payload enforces.
        List<String> lines = StrategicHooks.statusReport(player).stream()
                .map(Component::getString).limit(12L).toList();
        // Carrying the Doomsayer's Eye anywhere in the inventory sets the detailedHud flag.
        boolean eye = player.getInventory().contains(
                stack -> stack.is(ContentKeys.item(ContentKeys.DOOMSAYERS_EYE)));
        String title = coalition == null
                ? "Counterwar" : coalition.name() + " \u2014 War Table";
        // The badge is the first status line, or the title when the report is empty.
        String badge = lines.isEmpty() ? title : lines.getFirst();
        return new StrategicSnapshotPayload(open, table.asLong(), eye, title, badge,
                lines, actionMask(data, coalition, player));
    }

    private static int actionMask(StrategicData data, CoalitionState coalition, ServerPlayer player) {
        // Briefing is always offered. Without a coalition, only create and declare are added
        // (256|1|2 = 259). A manager with no primary stronghold and an offered operation gets
        // 256|2|4 = 262.
        int mask = ACTION_BRIEFING;
        if (coalition == null) {
            return mask | ACTION_CREATE_COALITION | ACTION_DECLARE_STRONGHOLD;
        }
        boolean manager = coalition.canManage(player.getUUID());
        if (manager && coalition.primaryStrongholdId().isEmpty()) {
            mask |= ACTION_DECLARE_STRONGHOLD;
        }
        WarOperation current = CounterwarRuntime.current(data, coalition.id()).orElse(null);
        if (current != null && current.phase() == WarOperation.Phase.OFFERED) {
            mask |= ACTION_ACCEPT_COUNTERWAR;
        }
        if (claimableReward(data, player) != null) {
            mask |= ACTION_CLAIM_COUNTERWAR;
        }
        // A siege needs the primary stronghold to exist and pass readyForSiege, with no siege
        // already active for the coalition.
        if (manager && coalition.primaryStrongholdId().flatMap(data::stronghold)
                .filter(ObjectiveSiegeRuntime::readyForSiege).isPresent()
                && ObjectiveSiegeRuntime.activeSiege(data, coalition.id()).isEmpty()) {
            mask |= ACTION_START_SIEGE;
        }
        CampaignArc campaign = data.campaign(coalition.id()).orElse(null);
        if (manager && campaign != null
                && CampaignRuntime.phaseOf(data, campaign) == CampaignRuntime.Phase.ENDING_CHOICE) {
            mask |= ACTION_END_SEVER | ACTION_END_BIND | ACTION_END_CHALLENGE;
        }
        return mask;
    }

    /**
     * Finds a completed counterwar mission of the player's coalition that the coalition won, whose
     * coalition_reward marker is absent or zero and whose reward recipient is this player. The
     * latest updatedAt wins, and the result is null if there is no coalition or no match.
     */
    private static WarOperation claimableReward(StrategicData data, ServerPlayer player) {
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        if (coalition == null) {
            return null;
        }
        return data.operationSnapshot().values().stream()
                .filter(operation -> operation.coalitionId().equals(coalition.id()))
                .filter(operation -> CounterwarRuntime.MissionKind.of(operation.type()).isPresent())
                .filter(operation -> operation.phase() == WarOperation.Phase.COMPLETE
                        && operation.outcome() == WarOperation.Outcome.COALITION_VICTORY)
                .filter(operation -> operation.runtime().markers()
                        .getOrDefault("coalition_reward", 0L) == 0L)
                .filter(operation -> CounterwarRuntime.rewardRecipient(operation, coalition)
                        .filter(player.getUUID()::equals).isPresent())
                .max(Comparator.comparingLong(WarOperation::updatedAt))
                .orElse(null);
    }

    private static UUID coalitionId(StrategicData data, ServerPlayer player) {
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        return coalition == null ? new UUID(0L, 0L) : coalition.id();
    }

    private static boolean validTable(ServerPlayer player, BlockPos position) {
        // Checks run in order, so the block state is read only at a loaded position. Distance is
        // measured to the block centre.
        return player.level() instanceof ServerLevel level
                && player.isAlive() && level.isLoaded(position)
                && player.distanceToSqr(position.getX() + 0.5, position.getY() + 0.5,
                position.getZ() + 0.5) <= TABLE_RANGE_SQR
                && level.getBlockState(position).is(ContentKeys.block(ContentKeys.WAR_TABLE));
    }

    private static String readable(String value) {
        // Lowercases, turns underscores into spaces and capitalises the first letter, so
        // COALITION_VICTORY becomes Coalition victory; null or blank gives Unknown.
        if (value == null || value.isBlank()) return "Unknown";
        String lower = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
