/*
 * Holds the fixed operator library that Planner searches, together with the executors that carry
 * out each move in the world. Every entry declares its cost, its pressure, the facts it requires,
 * the facts it adds, and an availability test run against the PlanContext (ctx.tl(), remembered
 * hive points and the player profile). Condition moves require no facts and add the facts that the
 * strike moves require. strike_direct and the pillage moves need nothing. Executors look up
 * remembered points near the player, act only at loaded positions, and return true when something
 * happened.
 */
package net.belnenor.general;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.belnenor.EscalationConfig;
import net.belnenor.director.DirectorRuntime;
import net.belnenor.hive.HiveMap;
import net.belnenor.hive.HiveMind;
import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.CropBlock;

/**
 * The general's move library. Each operator pairs planner effects with an
 * executor that acts in the world, mostly through the director primitives.
 */
public final class Operators {

    /**
     * Static holder only; it is never instantiated.
     */
    private Operators() {}

    /**
     * op arguments are id, base cost, pressure, preconditions, adds, availability and executor.
     * For example, cut_lights (cost 3, pressure 4) followed by strike_blind (cost 3.5, pressure
     * 14) is a two-step plan with base costs totalling 6.5. Its summed pressure of 18 is what
     * Planner checks against the budget.
     */
    public static final List<Operator> LIBRARY = List.of(
            // ── intel ──
            op("probe", 2, 5, none(), of(Fact.INTEL), ctx -> true,
                    (player, ctx) -> DirectorRuntime.execProbe(player)),
            op("watch", 2, 3, none(), of(Fact.INTEL), ctx -> ctx.tl() >= 40,
                    (player, ctx) -> DirectorRuntime.execWatcher(player)),

            // ── conditions ──
            // Operators that mutate blocks only qualify when mob griefing is on.
            op("cut_lights", 3, 4, none(), of(Fact.PLAYER_BLIND),
                    ctx -> griefing(ctx)
                            && ctx.hive().byType(ctx.player().getUUID(),
                                    HiveMap.PoiType.TORCH, ctx.now()).size() >= 2,
                    Operators::execCutLights),
            op("bait_door", 3, 6, none(), of(Fact.PLAYER_DISTRACTED),
                    ctx -> knows(ctx, HiveMap.PoiType.DOOR), Operators::execBaitDoor),
            // Raiding the farm draws the player out. Griefing-gated like breach.
            op("draw_out", 3, 8, none(), of(Fact.PLAYER_EXPOSED),
                    ctx -> griefing(ctx) && knows(ctx, HiveMap.PoiType.FARM),
                    (player, ctx) -> execFarmRaid(player, ctx, 4)),
            op("breach", 5, 12, none(), of(Fact.ENTRY_OPEN),
                    ctx -> ctx.tl() >= 45 && griefing(ctx)
                            && (knows(ctx, HiveMap.PoiType.WALL) || knows(ctx, HiveMap.PoiType.DOOR)),
                    (player, ctx) -> DirectorRuntime.execBreach(player, ctx.tl())),
            op("cut_water", 2, 6, none(), of(Fact.ESCAPE_CUT),
                    ctx -> ctx.profile().waterHabit() && knows(ctx, HiveMap.PoiType.WATER),
                    Operators::execCutWater),

            // ── strikes: several entries, one exit — the conditions decide ──
            op("strike_open", 3, 15, of(Fact.PLAYER_EXPOSED), of(Fact.STRIKE_DELIVERED),
                    ctx -> true,
                    (player, ctx) -> DirectorRuntime.execAmbush(player, ctx.tl(), false) > 0),
            op("strike_blind", 3.5, 14, of(Fact.PLAYER_BLIND), of(Fact.STRIKE_DELIVERED),
                    ctx -> true,
                    (player, ctx) -> DirectorRuntime.execAmbush(player, Math.min(100, ctx.tl() + 5), false) > 0),
            op("strike_entry", 3, 14, of(Fact.ENTRY_OPEN), of(Fact.STRIKE_DELIVERED),
                    ctx -> true,
                    (player, ctx) -> DirectorRuntime.execAmbush(player, ctx.tl(), true) > 0),
            op("strike_distracted", 3.5, 14, of(Fact.PLAYER_DISTRACTED), of(Fact.STRIKE_DELIVERED),
                    ctx -> true,
                    (player, ctx) -> DirectorRuntime.execAmbush(player, ctx.tl(), false) > 0),
            op("run_down", 2.5, 12, of(Fact.ESCAPE_CUT), of(Fact.STRIKE_DELIVERED),
                    ctx -> ctx.profile().runEscapes >= 5,
                    (player, ctx) -> DirectorRuntime.execAmbush(player, ctx.tl(), false) > 0),
            op("strike_direct", 8, 15, none(), of(Fact.STRIKE_DELIVERED),
                    ctx -> true,
                    (player, ctx) -> {
                        // This step reports success whatever the scheduled ambush call does.
                        DirectorRuntime.execScheduledAmbush(player, ctx.tl());
                        return true;
                    }),

            // ── pillage: hurt the base, not the player (griefing-gated) ──
            op("raid_farm", 3, 8, none(), of(Fact.BASE_HARMED),
                    ctx -> griefing(ctx) && knows(ctx, HiveMap.PoiType.FARM),
                    (player, ctx) -> execFarmRaid(player, ctx, 10)),
            // TL50, griefing on and chest theft enabled in the config.
            op("raid_chests", 4, 10, none(), of(Fact.BASE_HARMED),
                    ctx -> ctx.tl() >= 50 && griefing(ctx)
                            && knows(ctx, HiveMap.PoiType.CHEST)
                            && EscalationConfig.chestTheft.getAsBoolean(),
                    Operators::execChestRaid)
    );

    // ──────────────────────────── executors ────────────────────────────

    /** Snuff up to three remembered torches, each with a sound. Mob griefing
     *  is re-checked here so no blocks change when it is off. */
    private static boolean execCutLights(ServerPlayer player, Operator.PlanContext ctx) {
        ServerLevel level = player.level();
        // Availability was tested when the plan was built. Mob griefing is checked again here
        // because the rule can change before the step runs.
        if (!net.belnenor.util.WorldRules.mobGriefing(level)) {
            return false;
        }
        List<HiveMap.Obs> torches = ctx.hive().byType(player.getUUID(), HiveMap.PoiType.TORCH, ctx.now());
        int snuffed = 0;
        for (HiveMap.Obs obs : torches) {
            // At most three torches are removed per run. Stale entries that are skipped below do
            // not count toward this cap.
            if (snuffed >= 3) {
                break;
            }
            BlockPos pos = obs.blockPos();
            // The position is unloaded or the block is no longer a torch. The memory is dropped so
            // later availability checks do not count it toward the two-torch minimum.
            if (!level.isLoaded(pos) || HiveMind.classify(level, pos) != HiveMap.PoiType.TORCH) {
                ctx.hive().forget(player.getUUID(), pos); // stale memory, prune it
                continue;
            }
            level.removeBlock(pos, false);
            level.playSound(null, pos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.8F, 0.6F);
            // Forgetting removed torches keeps cut_lights from counting torches that no longer
            // exist the next time it is planned.
            ctx.hive().forget(player.getUUID(), pos);
            snuffed++;
        }
        return snuffed > 0;
    }

    private static boolean execBaitDoor(ServerPlayer player, Operator.PlanContext ctx) {
        ServerLevel level = player.level();
        // Looks only within 64 blocks of the player, while knows accepts doors up to 96 blocks
        // away.
        HiveMap.Obs door = ctx.hive().nearest(player.getUUID(), HiveMap.PoiType.DOOR,
                player.blockPosition(), 64, ctx.now());
        if (door == null || !level.isLoaded(door.blockPos())) {
            return false;
        }
        // One random horizontal direction lays out the trap. The bait spawns 3 blocks out on that
        // side. The skeleton spawns 7 blocks the opposite way and 3 blocks clockwise, and the
        // second zombie 10 blocks the opposite way and 3 blocks counter-clockwise.
        Direction out = Direction.Plane.HORIZONTAL.getRandomDirection(player.getRandom());
        BlockPos spawnAt = door.blockPos().relative(out, 3);
        List<net.minecraft.world.entity.Mob> team = new ArrayList<>();
        net.minecraft.world.entity.Mob bait =
                EntityTypes.ZOMBIE.spawn(level, spawnAt, EntitySpawnReason.EVENT);
        // A failed spawn yields null, which fails this test, so the move ends with nothing
        // spawned.
        if (!(bait instanceof net.minecraft.world.entity.PathfinderMob)) {
            return false;
        }
        team.add(bait);
        // A hidden team on the other side of the door.
        for (int i = 0; i < 2; i++) {
            net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> type =
                    i == 0 ? EntityTypes.SKELETON : EntityTypes.ZOMBIE;
            net.minecraft.world.entity.Mob hidden = type.spawn(level,
                    door.blockPos().relative(out.getOpposite(), 7 + i * 3)
                            .relative(out.getClockWise(), i == 0 ? 3 : -3),
                    EntitySpawnReason.EVENT);
            if (hidden != null) {
                team.add(hidden);
            }
        }
        // A bait without its team is a wasted move — remove it again.
        if (team.size() < 2) {
            net.belnenor.squad.SquadManager.detach(bait);
            net.belnenor.learning.EncounterTracker.cancel(bait);
            net.belnenor.bloodline.Bloodline.forget(bait);
            bait.discard();
            return false;
        }
        // Every member is tied to the player's operation and made persistent so it does not
        // despawn before the trap springs.
        for (net.minecraft.world.entity.Mob member : team) {
            DirectorRuntime.markOperationParticipant(member, player);
            member.setPersistenceRequired();
        }
        net.belnenor.squad.SquadManager.form(team, player.getUUID());
        // With a team in place, success is whatever arming the bait reports.
        return net.belnenor.squad.SquadManager.armBait(bait);
    }

    /**
     * cropBudget is 4 for draw_out and 10 for raid_farm.
     */
    private static boolean execFarmRaid(ServerPlayer player, Operator.PlanContext ctx, int cropBudget) {
        ServerLevel level = player.level();
        if (!WorldRules.mobGriefing(level)) {
            return false;
        }
        HiveMap.Obs farm = ctx.hive().nearest(player.getUUID(), HiveMap.PoiType.FARM,
                player.blockPosition(), 96, ctx.now());
        if (farm == null || !level.isLoaded(farm.blockPos())) {
            return false;
        }
        BlockPos farmPos = farm.blockPos();
        int broken = 0;
        // Scans a 9×3×9 box (243 positions) centred on the farm and stops once the budget of crops
        // is broken.
        for (BlockPos spot : BlockPos.betweenClosed(farmPos.offset(-4, -1, -4), farmPos.offset(4, 1, 4))) {
            if (broken >= cropBudget) {
                break;
            }
            if (level.getBlockState(spot).getBlock() instanceof CropBlock) {
                level.destroyBlock(spot, false); // hostile hands: no drops
                broken++;
            }
        }
        // Progress is broken divided by budget, capped at 1. For example, 6 of 10 gives 0.6 and 4
        // of 4 gives 1.0. Math.max keeps a zero budget from dividing by zero.
        if (broken > 0) {
            // Progress is the share of the crop budget actually broken.
            General.noteGoalProgress(player.getUUID(), Fact.BASE_HARMED,
                    Math.min(1, (double) broken / Math.max(1, cropBudget)));
        }
        // Two zombies spawn one block above the farm, at x-1 and x+1. Each gets an extra
        // priority-3 goal to target animals.
        int raiders = 0;
        for (int i = 0; i < 2; i++) {
            net.minecraft.world.entity.Mob raider = EntityTypes.ZOMBIE.spawn(level,
                    farmPos.offset(i * 2 - 1, 1, 0), EntitySpawnReason.EVENT);
            if (raider instanceof net.minecraft.world.entity.PathfinderMob pm) {
                DirectorRuntime.markOperationParticipant(raider, player);
                raider.setPersistenceRequired();
                pm.targetSelector.addGoal(3, new net.minecraft.world.entity.ai.goal.target
                        .NearestAttackableTargetGoal<>(pm, net.minecraft.world.entity.animal.Animal.class, true));
                raiders++;
            }
        }
        // The raid counts as done if either crops were broken or any raider spawned.
        return broken > 0 || raiders > 0;
    }

    /**
     * This move changes no blocks, so neither its availability test nor this executor checks mob
     * griefing.
     */
    private static boolean execCutWater(ServerPlayer player, Operator.PlanContext ctx) {
        ServerLevel level = player.level();
        HiveMap.Obs water = ctx.hive().nearest(player.getUUID(), HiveMap.PoiType.WATER,
                player.blockPosition(), 64, ctx.now());
        if (water == null || !level.isLoaded(water.blockPos())) {
            return false;
        }
        int spawned = 0;
        for (int i = 0; i < 2; i++) {
            // The two drowned spawn at the water block's height, at x-1 and x+1.
            net.minecraft.world.entity.Mob drowned = EntityTypes.DROWNED.spawn(level,
                    water.blockPos().offset(i * 2 - 1, 0, 0), EntitySpawnReason.EVENT);
            if (drowned != null) {
                DirectorRuntime.markOperationParticipant(drowned, player);
                drowned.setPersistenceRequired();
                spawned++;
            }
        }
        return spawned > 0;
    }

    /**
     * Griefing and the chest-theft setting are checked only in availability, not here.
     */
    private static boolean execChestRaid(ServerPlayer player, Operator.PlanContext ctx) {
        ServerLevel level = player.level();
        HiveMap.Obs chest = ctx.hive().nearest(player.getUUID(), HiveMap.PoiType.CHEST,
                player.blockPosition(), 64, ctx.now());
        if (chest == null || !level.isLoaded(chest.blockPos())) {
            return false;
        }
        int spawned = 0;
        for (int i = 0; i < 2; i++) {
            // The raiders spawn at offsets (-1,1,2) and (2,1,2) from the chest.
            net.minecraft.world.entity.Mob raider = EntityTypes.ZOMBIE.spawn(level,
                    chest.blockPos().offset(i * 3 - 1, 1, 2), EntitySpawnReason.EVENT);
            if (raider instanceof net.minecraft.world.entity.PathfinderMob pm) {
                DirectorRuntime.markOperationParticipant(raider, player);
                raider.setPersistenceRequired();
                net.belnenor.behavior.ChestRaidGoal.installPersistent(pm, 2);
                spawned++;
            }
        }
        return spawned > 0;
    }

    // ──────────────────────────── helpers ────────────────────────────

    private static Operator op(String id, double cost, double pressure,
                               EnumSet<Fact> pre, EnumSet<Fact> adds,
                               java.util.function.Predicate<Operator.PlanContext> available,
                               Operator.Executor executor) {
        return new Operator(id, cost, pressure, pre, adds, available, executor);
    }

    private static EnumSet<Fact> none() {
        // A new set is built on each call, so no two operators share a mutable set.
        return EnumSet.noneOf(Fact.class);
    }

    private static EnumSet<Fact> of(Fact... facts) {
        // Needs at least one fact; with one argument the copied range is empty. For example,
        // of(INTEL) becomes EnumSet.of(INTEL).
        return EnumSet.of(facts[0], java.util.Arrays.copyOfRange(facts, 1, facts.length));
    }

    private static boolean knows(Operator.PlanContext ctx, HiveMap.PoiType type) {
        // The same 96-block radius as the farm raid lookup. It is true when any remembered point
        // of that type is found at ctx.now().
        return ctx.hive().nearest(ctx.player().getUUID(), type,
                ctx.player().blockPosition(), 96, ctx.now()) != null;
    }

    private static boolean griefing(Operator.PlanContext ctx) {
        // Read from the player's level when the plan is built. cut_lights and farm raids check it
        // again at run time.
        return WorldRules.mobGriefing(ctx.player().level());
    }
}
