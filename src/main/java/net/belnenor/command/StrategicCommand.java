/*
 * Builds the player-only "war" command tree and sends each subcommand to a private handler. Most
 * handlers follow the same path: resolve the calling player, load StrategicData for the server,
 * find the caller's coalition, then hand off to CoalitionService, a gameplay runtime or
 * StrategicHooks. Coalition-scoped actions always act on the caller's own coalition; only "accept"
 * takes a coalition id. Every handler reports its outcome through result(), which sends one
 * translatable line. Most handlers return 1 when the action changed state and 0 otherwise; the
 * exception is briefing, which always returns 1.
 */
package net.belnenor.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import net.belnenor.content.ContentKeys;
import net.belnenor.strategic.CampaignArc;
import net.belnenor.strategic.CoalitionService;
import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.SettlementState;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrongholdState;
import net.belnenor.strategic.WarOperation;
import net.belnenor.strategic.gameplay.CampaignRuntime;
import net.belnenor.strategic.gameplay.CounterwarRuntime;
import net.belnenor.strategic.gameplay.ObjectiveSiegeRuntime;
import net.belnenor.strategic.gameplay.SettlementRuntime;
import net.belnenor.strategic.gameplay.StrategicHooks;
import net.belnenor.strategic.gameplay.StrongholdRuntime;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class StrategicCommand {
    private StrategicCommand() {
    }

    /**
     * The bare "war" and "war briefing" both run briefing. Name arguments use greedyString, so
     * they take the rest of the input and may contain spaces. The optional coalition argument of
     * "accept" is a single word, later parsed as a UUID. "promote" and "demote" share setRole and
     * differ only in the fixed role they pass.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return literal("war")
                .executes(context -> briefing(context.getSource()))
                .then(literal("briefing").executes(context -> briefing(context.getSource())))
                .then(literal("coalition")
                        .executes(context -> coalitionStatus(context.getSource()))
                        .then(literal("create").then(argument("name", StringArgumentType.greedyString())
                                .executes(context -> createCoalition(context.getSource(), StringArgumentType.getString(context, "name")))))
                        .then(literal("invite").then(argument("player", EntityArgument.player())
                                .executes(context -> invite(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                        .then(literal("accept")
                                .executes(context -> acceptInvitation(context.getSource(), null))
                                .then(argument("coalition", StringArgumentType.word())
                                        .executes(context -> acceptInvitation(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "coalition")))))
                        .then(literal("leave").executes(context -> leave(context.getSource())))
                        .then(literal("kick").then(argument("player", EntityArgument.player())
                                .executes(context -> removeMember(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                        .then(literal("promote").then(argument("player", EntityArgument.player())
                                .executes(context -> setRole(context.getSource(),
                                        EntityArgument.getPlayer(context, "player"),
                                        CoalitionState.Role.OFFICER))))
                        .then(literal("demote").then(argument("player", EntityArgument.player())
                                .executes(context -> setRole(context.getSource(),
                                        EntityArgument.getPlayer(context, "player"),
                                        CoalitionState.Role.MEMBER))))
                        .then(literal("transfer").then(argument("player", EntityArgument.player())
                                .executes(context -> transfer(context.getSource(), EntityArgument.getPlayer(context, "player"))))))
                .then(literal("stronghold")
                        .then(literal("declare").then(argument("name", StringArgumentType.greedyString())
                                .executes(context -> declareStronghold(context.getSource(), StringArgumentType.getString(context, "name")))))
                        .then(literal("siege").executes(context -> startSiege(context.getSource()))))
                .then(literal("counterwar")
                        .then(literal("accept").executes(context -> acceptCounterwar(context.getSource())))
                        .then(literal("claim").executes(context -> claimCounterwar(context.getSource()))))
                .then(literal("settlement")
                        .then(literal("liberate").executes(context -> liberateSettlement(context.getSource())))
                        .then(literal("evacuate").executes(context -> evacuateSettlement(context.getSource()))))
                .then(literal("ending")
                        .then(literal("sever").executes(context -> ending(context.getSource(), CampaignArc.Ending.SEVER)))
                        .then(literal("bind").executes(context -> ending(context.getSource(), CampaignArc.Ending.BIND)))
                        .then(literal("challenge").executes(context -> ending(context.getSource(), CampaignArc.Ending.CHALLENGE))));
    }

    /**
     * getPlayerOrException throws a CommandSyntaxException when the source is not a player, so
     * console use fails here as in every handler. The briefing path always returns 1.
     */
    private static int briefing(CommandSourceStack source) throws CommandSyntaxException {
        StrategicHooks.sendBriefing(source.getPlayerOrException());
        return 1;
    }

    /**
     * For a player with no coalition, the handler lists the coalitions whose invitation for this
     * player is still valid now and returns 0. For example, invitations from A and B, with A's id
     * sorting first, give "A [idA], B [idB]"; with no valid invitations it shows "none". Otherwise
     * it shows the coalition name, the caller's role, the member count and the id, and returns 1.
     */
    private static int coalitionStatus(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        StrategicData data = StrategicData.get(source.getServer());
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        if (coalition == null) {
            // The overworld game time is the clock passed to CoalitionService by create, invite
            // and accept, so validAt is judged against the same time base.
            long now = source.getServer().overworld().getGameTime();
            String invitations = data.coalitionSnapshot().values().stream()
                    .filter(value -> value.invitations().containsKey(player.getUUID())
                            && value.invitations().get(player.getUUID()).validAt(now))
                    .sorted(java.util.Comparator.comparing(value -> value.id().toString()))
                    .map(value -> value.name() + " [" + value.id() + "]")
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("none");
            source.sendSuccess(() -> Component.translatable(
                            "command.escalation.war.coalition.none", invitations),
                    false);
            return 0;
        }
        // The caller's role is read from the members map entry keyed by their UUID.
        CoalitionState.Member member = coalition.members().get(player.getUUID());
        source.sendSuccess(() -> Component.translatable(
                        "command.escalation.war.coalition.status", coalition.name(),
                        readable(member.role()), coalition.members().size(), coalition.id()),
                false);
        return 1;
    }

    /**
     * The coalition is created with the caller as the acting player at the current overworld game
     * time.
     */
    private static int createCoalition(CommandSourceStack source, String name)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        CoalitionService.Change change = CoalitionService.create(StrategicData.get(source.getServer()),
                player.getUUID(), name, source.getServer().overworld().getGameTime());
        // The value returned by result() is ignored here because it is always 0. The handler
        // instead returns changed(), so a successful creation yields 1.
        result(source, "coalition create", change.result());
        if (change.result() == CoalitionService.Result.SUCCESS) {
            // After a successful creation, the hook used at player login runs again for this
            // player, now that their membership has changed.
            StrategicHooks.onPlayerLogin(player);
        }
        return changed(change.result() == CoalitionService.Result.SUCCESS);
    }

    /**
     * The handler only finds the actor's coalition; CoalitionService.invite decides whether the
     * actor may invite and whether the target is eligible. The target comes from
     * EntityArgument.player, so the player being invited must be online.
     */
    private static int invite(CommandSourceStack source, ServerPlayer target)
            throws CommandSyntaxException {
        ServerPlayer actor = source.getPlayerOrException();
        StrategicData data = StrategicData.get(source.getServer());
        CoalitionState coalition = data.coalitionForMember(actor.getUUID()).orElse(null);
        if (coalition == null) {
            return result(source, "coalition invite", CoalitionService.Result.NOT_FOUND);
        }
        CoalitionService.Change change = CoalitionService.invite(data, coalition.id(),
                actor.getUUID(), target.getUUID(), source.getServer().overworld().getGameTime(), 24_000L);
        result(source, "coalition invite", change.result());
        if (change.result() == CoalitionService.Result.SUCCESS) {
            // Only on success is the target told, and the message includes the coalition id so
            // they can name it in "accept".
            target.sendSystemMessage(Component.translatable(
                    "command.escalation.war.coalition.invited", coalition.name(), coalition.id()));
        }
        return changed(change.result() == CoalitionService.Result.SUCCESS);
    }

    /**
     * With no argument, the handler picks the coalition with a valid invitation whose id sorts
     * first as a string. With an argument, the value must parse as a UUID: "abc" is reported as
     * NOT_FOUND before any lookup. A valid UUID is looked up directly without checking the
     * invitation here; CoalitionService.accept makes that check.
     */
    private static int acceptInvitation(CommandSourceStack source, String requested)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        StrategicData data = StrategicData.get(source.getServer());
        long now = source.getServer().overworld().getGameTime();
        UUID id = parseUuid(requested);
        if (requested != null && id == null) {
            return result(source, "coalition accept", CoalitionService.Result.NOT_FOUND);
        }
        CoalitionState coalition = id == null
                ? data.coalitionSnapshot().values().stream()
                .filter(value -> value.invitations().containsKey(player.getUUID())
                        && value.invitations().get(player.getUUID()).validAt(now))
                .sorted(java.util.Comparator.comparing(value -> value.id().toString()))
                .findFirst().orElse(null)
                : data.coalition(id).orElse(null);
        // This covers both cases: no valid invitation when no id was given, or an unknown
        // coalition id.
        if (coalition == null) {
            return result(source, "coalition accept", CoalitionService.Result.INVITATION_MISSING);
        }
        CoalitionService.Change change = CoalitionService.accept(data, coalition.id(),
                player.getUUID(), now, 48_000L);
        result(source, "coalition accept", change.result());
        if (change.result() == CoalitionService.Result.SUCCESS) {
            // As with creation, joining a coalition reruns the login hook so the player's state
            // reflects the new membership.
            StrategicHooks.onPlayerLogin(player);
        }
        return changed(change.result() == CoalitionService.Result.SUCCESS);
    }

    /**
     * No coalition lookup happens first. CoalitionService.leave works from the player's UUID alone
     * and reports its own result if the player is not a member.
     */
    private static int leave(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        CoalitionService.Change change = CoalitionService.leave(StrategicData.get(source.getServer()),
                player.getUUID());
        result(source, "coalition leave", change.result());
        return changed(change.result() == CoalitionService.Result.SUCCESS);
    }

    /**
     * The coalition is taken from the actor. Whether the actor may kick, and whether the target
     * belongs to that coalition, is left to CoalitionService.removeMember.
     */
    private static int removeMember(CommandSourceStack source, ServerPlayer target)
            throws CommandSyntaxException {
        ServerPlayer actor = source.getPlayerOrException();
        StrategicData data = StrategicData.get(source.getServer());
        CoalitionState coalition = data.coalitionForMember(actor.getUUID()).orElse(null);
        if (coalition == null) {
            return result(source, "coalition kick", CoalitionService.Result.NOT_FOUND);
        }
        CoalitionService.Change change = CoalitionService.removeMember(data, coalition.id(),
                actor.getUUID(), target.getUUID());
        result(source, "coalition kick", change.result());
        return changed(change.result() == CoalitionService.Result.SUCCESS);
    }

    /**
     * Promote passes OFFICER and demote passes MEMBER. Both report under the single label
     * "coalition role", so the message does not say which direction was requested.
     */
    private static int setRole(CommandSourceStack source, ServerPlayer target,
                               CoalitionState.Role role) throws CommandSyntaxException {
        ServerPlayer actor = source.getPlayerOrException();
        StrategicData data = StrategicData.get(source.getServer());
        CoalitionState coalition = data.coalitionForMember(actor.getUUID()).orElse(null);
        if (coalition == null) {
            return result(source, "coalition role", CoalitionService.Result.NOT_FOUND);
        }
        CoalitionService.Change change = CoalitionService.setRole(data, coalition.id(),
                actor.getUUID(), target.getUUID(), role);
        result(source, "coalition role", change.result());
        return changed(change.result() == CoalitionService.Result.SUCCESS);
    }

    /**
     * Ownership passes from the actor to the target within the actor's coalition. The service
     * decides whether the actor currently holds ownership.
     */
    private static int transfer(CommandSourceStack source, ServerPlayer target)
            throws CommandSyntaxException {
        ServerPlayer actor = source.getPlayerOrException();
        StrategicData data = StrategicData.get(source.getServer());
        CoalitionState coalition = data.coalitionForMember(actor.getUUID()).orElse(null);
        if (coalition == null) {
            return result(source, "coalition transfer", CoalitionService.Result.NOT_FOUND);
        }
        CoalitionService.Change change = CoalitionService.transferOwnership(data, coalition.id(),
                actor.getUUID(), target.getUUID());
        result(source, "coalition transfer", change.result());
        return changed(change.result() == CoalitionService.Result.SUCCESS);
    }

    /**
     * Declaring a stronghold needs a war table within the 8-block cube scanned by nearestWarTable.
     * Without one, the plain label "NO_WAR_TABLE_IN_REACH" is reported, which readable renders as
     * "No war table in reach". The table position, the name and the fixed 48 go to
     * StrategicHooks.declareStronghold.
     */
    private static int declareStronghold(CommandSourceStack source, String name)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        BlockPos table = nearestWarTable(player);
        if (table == null) {
            return result(source, "stronghold declare", "NO_WAR_TABLE_IN_REACH");
        }
        StrongholdRuntime.Change change = StrategicHooks.declareStronghold(player, table, name, 48);
        result(source, "stronghold declare", change.result());
        return changed(change.changed());
    }

    /**
     * A siege always targets the coalition's primary stronghold. Having no coalition and having no
     * primary stronghold both end in the same "NO_STRONGHOLD" report.
     */
    private static int startSiege(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        StrategicData data = StrategicData.get(source.getServer());
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        UUID stronghold = coalition == null ? null : coalition.primaryStrongholdId().orElse(null);
        if (stronghold == null) {
            return result(source, "stronghold siege", "NO_STRONGHOLD");
        }
        ObjectiveSiegeRuntime.Change change = StrategicHooks.startObjectiveSiege(player, stronghold);
        result(source, "stronghold siege", change.result());
        return changed(change.changed());
    }

    /**
     * The operation to accept is whatever CounterwarRuntime.current returns for the caller's
     * coalition. With no coalition or no current operation, NOT_FOUND is reported without calling
     * the hook.
     */
    private static int acceptCounterwar(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        StrategicData data = StrategicData.get(source.getServer());
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        WarOperation operation = coalition == null ? null
                : CounterwarRuntime.current(data, coalition.id()).orElse(null);
        if (operation == null) {
            return result(source, "counterwar accept", CounterwarRuntime.Result.NOT_FOUND);
        }
        CounterwarRuntime.Change change = StrategicHooks.acceptCounterwar(player, operation.id());
        result(source, "counterwar accept", change.result());
        return changed(change.changed());
    }

    /**
     * Claiming never takes an operation id; claimableReward picks the single best candidate for
     * this player.
     */
    private static int claimCounterwar(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        WarOperation operation = claimableReward(StrategicData.get(source.getServer()), player);
        if (operation == null) {
            return result(source, "counterwar claim", CounterwarRuntime.Result.NOT_FOUND);
        }
        CounterwarRuntime.Change change = StrategicHooks.claimCounterwarReward(player, operation.id());
        result(source, "counterwar claim", change.result());
        return changed(change.changed());
    }

    /**
     * The settlement is found by the player's current dimension identifier string and block
     * position. Standing outside every settlement yields NOT_FOUND.
     */
    private static int liberateSettlement(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        StrategicData data = StrategicData.get(source.getServer());
        SettlementState settlement = SettlementRuntime.containing(data,
                player.level().dimension().identifier().toString(), player.blockPosition()).orElse(null);
        if (settlement == null) {
            return result(source, "settlement liberate", SettlementRuntime.Result.NOT_FOUND);
        }
        SettlementRuntime.Change change = SettlementRuntime.liberate(source.getServer(),
                settlement.id(), player);
        result(source, "settlement liberate", change.result());
        return changed(change.changed());
    }

    /**
     * Evacuation moves the settlement at the player's position to the anchor of their coalition's
     * primary stronghold, passing the fixed 8.
     */
    private static int evacuateSettlement(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        StrategicData data = StrategicData.get(source.getServer());
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        SettlementState settlement = SettlementRuntime.containing(data,
                player.level().dimension().identifier().toString(), player.blockPosition()).orElse(null);
        StrongholdState stronghold = coalition == null ? null
                : coalition.primaryStrongholdId().flatMap(data::stronghold).orElse(null);
        // Either a missing settlement or a missing stronghold is reported as INVALID_DESTINATION,
        // even when the real cause is that the player is not inside a settlement.
        if (settlement == null || stronghold == null) {
            return result(source, "settlement evacuate", SettlementRuntime.Result.INVALID_DESTINATION);
        }
        SettlementRuntime.Change change = SettlementRuntime.evacuate(source.getServer(),
                settlement.id(), stronghold.anchor(), player, 8);
        result(source, "settlement evacuate", change.result());
        return changed(change.changed());
    }

    /**
     * Each of the three "ending" literals maps to one CampaignArc.Ending value. Whether that
     * choice is allowed is decided in StrategicHooks.chooseCampaignEnding.
     */
    private static int ending(CommandSourceStack source, CampaignArc.Ending ending)
            throws CommandSyntaxException {
        CampaignRuntime.Change change = StrategicHooks.chooseCampaignEnding(
                source.getPlayerOrException(), ending);
        result(source, "campaign ending", change.result());
        return changed(change.changed());
    }

    /**
     * The search scans every position from -8 to +8 on each axis around the player, inclusive,
     * which is 17 × 17 × 17 = 4913 blocks. It keeps the candidate with the smallest squared
     * distance and returns null when none match. Because only a strictly smaller distance replaces
     * the best, a tie keeps the table found first in iteration order.
     */
    private static BlockPos nearestWarTable(ServerPlayer player) {
        BlockPos origin = player.blockPosition();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos candidate : BlockPos.betweenClosed(origin.offset(-8, -8, -8),
                origin.offset(8, 8, 8))) {
            if (!player.level().getBlockState(candidate).is(ContentKeys.block(ContentKeys.WAR_TABLE))) {
                continue;
            }
            double distance = origin.distSqr(candidate);
            if (distance < bestDistance) {
                bestDistance = distance;
                // betweenClosed reuses one mutable position across iterations, so the winner must
                // be copied with immutable() or it would change as the loop continues.
                best = candidate.immutable();
            }
        }
        return best;
    }

    /**
     * A reward operation qualifies only if every condition holds. It must belong to the caller's
     * coalition and have a type CounterwarRuntime recognises as a mission kind. It must be
     * COMPLETE with a COALITION_VICTORY outcome, and its "coalition_reward" marker must be missing
     * or 0. Finally, its reward recipient must be this player. Among the operations that qualify,
     * the one with the highest updatedAt wins; with none, or with no coalition, the method returns
     * null.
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
                        .filter(player.getUUID()::equals)
                        .isPresent())
                .max(java.util.Comparator.comparingLong(WarOperation::updatedAt))
                .orElse(null);
    }

    /**
     * The result line goes only to the command source, with no broadcast to operators. It always
     * returns 0, so the early failure exits in the handlers can return its value directly.
     */
    private static int result(CommandSourceStack source, String action, Object result) {
        source.sendSuccess(() -> Component.translatable(
                "command.escalation.war.result", action, readable(result)), false);
        return 0;
    }

    private static int changed(boolean changed) {
        return changed ? 1 : 0;
    }

    /**
     * The value is turned into text by lowercasing it with Locale.ROOT and replacing underscores
     * with spaces, then capitalising the first letter. For example, "COALITION_VICTORY" becomes
     * "Coalition victory". A null value becomes "Null" through String.valueOf, and only an empty
     * string falls back to "unknown".
     */
    private static String readable(Object value) {
        String lower = String.valueOf(value).toLowerCase(Locale.ROOT).replace('_', ' ');
        return lower.isEmpty() ? "unknown" : Character.toUpperCase(lower.charAt(0))
                + lower.substring(1);
    }

    /**
     * Both null input and a malformed string return null. acceptInvitation separates the two cases
     * by also checking whether an argument was supplied.
     */
    private static UUID parseUuid(String value) {
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
