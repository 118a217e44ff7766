/*
 * Equips hostile mobs with extra AI goals, gear and mounts according to a threat level from 0 to
 * 100. install records that level as a tag and builds everything once. restore rebuilds the goals
 * from the recorded tier with restoring set, which skips one-time effects: trap memory, shields,
 * vanguard gear, mounts and charged creepers. Most features pass through gate, a hash of the mob's
 * UUID and a feature name, so a mob at a given tier gets the same features each time. Choices that
 * must not be rerolled are kept as tags: the approach, the sprint igniter and torch snuffing.
 * Later runs read these tags back.
 */
package net.belnenor.behavior;

import java.util.List;
import java.util.Random;

import net.belnenor.combat.ArcherNerveGoal;
import net.belnenor.combat.SidearmGoal;
import net.belnenor.mob.Personality;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;

/**
 * Attaches behavior goals to hostiles at spawn time, gated by threat level.
 */
public final class BehaviorInstaller {
    private BehaviorInstaller() {
    }

    /**
     * Seeding from the UUID's low bits makes the roll repeatable, so the same mob always gets the
     * same personality for a given elite flag. installGoals uses it only when the mob has no
     * genome.
     */
    public static Personality personalityOf(Mob mob, boolean elite) {
        return Personality.roll(new Random(mob.getUUID().getLeastSignificantBits()), elite);
    }

    /** Learning-model tactics a mob chooses between when it has no stored approach yet. */
    private static final List<String> TACTICS = List.of("stalk", "rush");

    /**
     * The tag is written first so that wasInstalled and restore can find it later. Goals are built
     * from the live score passed in, with restoring false, so the one-time effects may fire.
     */
    public static void install(Mob mob, double threatLevel, boolean elite) {
        recordInstalledThreatLevel(mob, threatLevel);
        installGoals(mob, threatLevel, elite, false);
    }

    /**
     * Leaves exactly one threat tag on the mob, replacing any older one.
     */
    public static void recordInstalledThreatLevel(Mob mob, double threatLevel) {
        // The loop runs over a copy because tags are removed inside it.
        for (String tag : java.util.Set.copyOf(mob.entityTags())) {
            if (tag.startsWith(THREAT_TAG)) {
                mob.removeTag(tag);
            }
        }
        // The value is clamped to 0..100 and rounded. For example, 57.6 stores
        // "escalation.ai_tl:58", -5 stores 0 and 140 stores 100.
        mob.addTag(THREAT_TAG + Math.round(Math.max(0, Math.min(100, threatLevel))));
    }

    /**
     * If no threat tag was ever stored, the current score is used instead.
     */
    public static void restore(Mob mob, double currentThreatLevel, boolean elite) {
        // Restore from the threat tier that installed these goals, not the live score.
        installGoals(mob, installedThreatLevel(mob, currentThreatLevel), elite, true);
    }

    /**
     * True once install or recordInstalledThreatLevel has run on this mob.
     */
    public static boolean wasInstalled(Mob mob) {
        return mob.entityTags().stream().anyMatch(tag -> tag.startsWith(THREAT_TAG));
    }

    /**
     * Order matters here. The genome and personality come first, then the encounter context and
     * the tactic, then the generic goals, then the stalk/rush latch, and last the goals for each
     * mob type, which read stalker and personality.
     */
    private static void installGoals(Mob mob, double threatLevel, boolean elite, boolean restoring) {
        // Every rng draw below comes from this wrapper around the mob's own random source. Draws
        // made behind a short-circuiting condition happen only when the earlier parts of that
        // condition pass.
        net.belnenor.util.McRandom rng = new net.belnenor.util.McRandom(mob.getRandom());
        // Bandit bloodlines bias the personality; the genome also drives cunning below.
        var genome = net.belnenor.bloodline.Bloodline.genomeOf(mob);
        // Mobs without a genome get one once threat is high enough and a player is near.
        net.minecraft.server.level.ServerPlayer gnear =
                net.belnenor.threat.ThreatManager.nearestEligiblePlayer(mob, 128);
        // If assign returns null, the UUID-seeded personality is used below.
        if (genome == null && threatLevel >= 30 && gnear != null) {
            genome = net.belnenor.bloodline.Bloodline.assign(mob, gnear, rng);
        }
        // A bloodline genome outranks the UUID-seeded roll.
        Personality personality = genome != null
                ? genome.toPersonality() : personalityOf(mob, elite);
        // The context is read once and shared by tactic selection and EncounterTracker.begin, so
        // what is recorded matches what was used to choose.
        net.belnenor.learning.EncounterContext ctx = contextOf(mob);
        // The entity type's registry id, for example "minecraft:zombie", so that learned
        // approaches are pooled per mob type.
        String banditKey = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();

        // Stalk-vs-rush is a learned choice per bandit type. The actual approach latches once on
        // the mob so install() and restore() always agree.
        boolean storedStalk = mob.entityTags().contains(APPROACH_STALK_TAG);
        // These two tags exclude each other, since only one is ever added, at the latch below.
        boolean storedRush = mob.entityTags().contains(APPROACH_RUSH_TAG);
        net.minecraft.server.level.ServerPlayer learnTarget =
                net.belnenor.threat.ThreatManager.nearestEligiblePlayer(mob, 128);
        // A stored tag skips selection entirely. Otherwise, with no eligible player in range, the
        // server-wide model for this type picks. With a player in range, the layered model keyed
        // "approach:" plus the type id picks. A "stalk" result is only a candidate; the roll below
        // decides.
        String tactic = storedStalk ? "stalk" : storedRush ? "rush"
                : (learnTarget == null
                        ? net.belnenor.learning.LearningData.get(
                        ((net.minecraft.server.level.ServerLevel) mob.level()).getServer()
                ).bandit(banditKey).select(TACTICS, ctx, rng)
                        // Personal layer: with a live target, the choice leans on what this player
                        // answers.
                        : net.belnenor.learning.LayeredLearning.select(
                        ((net.minecraft.server.level.ServerLevel) mob.level()).getServer(),
                        "approach:" + banditKey, learnTarget, TACTICS, ctx, rng));

        // Noise-based targeting goes in at target priority 3. Each gate call here has its own
        // name, so the features roll independently.
        if (gate(mob, threatLevel, 30, 34, "hearing")) {
            mob.targetSelector.addGoal(3, new NoiseTargetGoal(mob));
        }
        // Remembered traps against the nearest player apply on first install only.
        net.minecraft.server.level.ServerPlayer near =
                net.belnenor.threat.ThreatManager.nearestEligiblePlayer(mob, 128);
        // Skipping this on restore stops a reload from applying remembered traps a second time.
        if (!restoring && near != null) {
            net.belnenor.learning.TrapMemory.apply(mob, near, elite);
        }
        // Limited to these five types. The check threatLevel >= 0 lets through any clamped tier.
        if (threatLevel >= 0 && mob instanceof net.minecraft.world.entity.PathfinderMob conscript
                && (mob instanceof net.minecraft.world.entity.monster.zombie.Zombie
                || mob instanceof net.minecraft.world.entity.monster.skeleton.AbstractSkeleton
                || mob instanceof net.minecraft.world.entity.monster.spider.Spider
                || mob instanceof net.minecraft.world.entity.monster.Creeper
                || mob instanceof net.minecraft.world.entity.monster.EnderMan)) {
            conscript.goalSelector.addGoal(0, new net.belnenor.warbrain.ConscriptGoal(conscript));
        }
        // Decoy read: convincing armor-stand decoys can draw this mob's targeting.
        if (gate(mob, threatLevel, 42, 34, "decoy_read")) {
            // 10 is the random interval for the target check, true requires line of sight, and
            // false means the target need not be reachable. Armor stands qualify only while Decoys
            // reports both a convincing decoy and this mob as fooled.
            mob.targetSelector.addGoal(4,
                    new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(
                            mob, net.minecraft.world.entity.decoration.ArmorStand.class, 10, true, false,
                            (entity, level) -> net.belnenor.war.Decoys.isConvincing(entity)
                                    && net.belnenor.war.Decoys.fooled(mob)));
        }
        // Dispersal, flanking, interception and boat pursuit all sit inside this gate. A mob that
        // fails formation_fan gets none of them, even at a threat where their own gates would
        // pass.
        if (gate(mob, threatLevel, 34, 34, "formation_fan") && mob instanceof net.minecraft.world.entity.PathfinderMob pm) {
            pm.goalSelector.addGoal(6, new DayDispersalGoal(pm));
            // Flanking and interception are for melee mobs; ranged mobs are left out.
            if (!(mob instanceof net.minecraft.world.entity.monster.skeleton.AbstractSkeleton)
                    && !(mob instanceof net.minecraft.world.entity.monster.RangedAttackMob)) {
                FlankGoal.installGeneric(pm);
                // This needs both the formation_fan gate and its own gate, and a melee mob.
                if (gate(mob, threatLevel, 46, 30, "interception")) {
                    pm.goalSelector.addGoal(2, new PursuitGoal(pm, threatLevel));
                }
            }
            // Boat pursuit: zombies and skeletons that are not too timid may follow players by boat.
            if (gate(mob, threatLevel, 56, 28, "boat_pursuit")
                    && personality.boldness() > -0.2
                    && mob instanceof net.minecraft.world.entity.PathfinderMob bp
                    && (mob instanceof net.minecraft.world.entity.monster.zombie.Zombie
                    || mob instanceof net.minecraft.world.entity.monster.skeleton.AbstractSkeleton)) {
                bp.goalSelector.addGoal(2, new BoatPursuitGoal(bp));
            }
        }

        // Stalk chance ramps with threat and scales with the personality's patience.
        double activeChance = Math.min(1.0, 0.25 + (threatLevel - 20.0) / 80.0);
        // Bloodline cunning biases the choice toward ambush; non-bloodline behaviour unchanged.
        double cunning = genome != null ? 0.6 + genome.at(9) * 0.8 : 1.0;
        // The stalk chance is min(1, 0.25 + (tl-20)/80) × patientWeight × cunning, where cunning
        // is 1.0 without a genome and 0.6 + 0.8 × gene 9 with one. For example, tl 60 gives 0.75,
        // and with weight 1 and cunning 1 a draw below 0.75 makes a stalker. tl 20 gives 0.25 and
        // tl 0 gives 0. A latched tag skips the draw.
        boolean stalker = storedStalk || (!storedRush && tactic.equals("stalk")
                && rng.nextDouble() < activeChance * personality.patientWeight() * cunning);
        // The approach is written only on the first run, so restore reads the tag and reproduces
        // the same choice without a new draw.
        if (!storedStalk && !storedRush) {
            mob.addTag(stalker ? APPROACH_STALK_TAG : APPROACH_RUSH_TAG);
        }
        // Record the approach against this encounter so the outcome can reinforce / contradict it.
        net.belnenor.learning.EncounterTracker.begin(mob, stalker ? "stalk" : "rush", ctx);

        // Cases are tested top to bottom. The PathfinderMob case has to stay after the specific
        // types it would otherwise match, or Java rejects it as dominated.
        switch (mob) {
            case Creeper creeper -> {
                // The sprint-igniter gate is deterministic per mob and latched by tag.
                if (stalker) {
                    creeper.goalSelector.addGoal(3, new StalkGoal(creeper, 4.5, 0.95, personality));
                }
                // A creeper that had the tag keeps it even at a lower tier. One that failed the
                // gate on first install never gains it on restore.
                boolean igniterGate = mob.entityTags().contains(CREEPER_SPRINT_TAG)
                        || (!restoring && gate(mob, threatLevel, 55, 28, "sprint_igniter"));
                if (igniterGate) {
                    creeper.addTag(CREEPER_SPRINT_TAG);
                    creeper.goalSelector.addGoal(2, new CreeperSprintGoal(creeper));
                }
                // Blast strength scales with threat and is stored as a percentage tag.
                double blastIntensity = net.belnenor.threat.ThreatRamps.intensity(threatLevel, 24, 100);
                // The percentage is 100 + 80 × intensity, truncated. For example, an intensity of
                // 0.5 gives "escalation.blast:140" and 1.0 gives 180.
                if (blastIntensity > 0.02) {
                    int pct = (int) (100 + 80 * blastIntensity);
                    creeper.addTag("escalation.blast:" + pct);
                }
                // Charged creepers: a rare high-threat variant, rolled on first install only.
                if (!restoring && gate(mob, threatLevel, 72, 26, "charged_creeper") && rng.nextDouble() < 0.18
                        && mob.level() instanceof ServerLevel csl) {
                    // The bolt is visual only and is added just for the effect. Calling thunderHit
                    // directly is what charges the creeper.
                    net.minecraft.world.entity.LightningBolt bolt =
                            net.minecraft.world.entity.EntityTypes.LIGHTNING_BOLT
                                    .create(csl, net.minecraft.world.entity.EntitySpawnReason.EVENT);
                    // create can return null, and then the creeper is not charged.
                    if (bolt != null) {
                        bolt.setVisualOnly(true);
                        bolt.snapTo(creeper.getX(), creeper.getY(), creeper.getZ());
                        csl.addFreshEntity(bolt);
                        creeper.thunderHit(csl, bolt);
                        // Undoes any damage the thunderHit call dealt, so the creeper starts at
                        // full health.
                        creeper.setHealth(creeper.getMaxHealth());
                        net.belnenor.util.MindLog.log(csl.getServer(), "SPAWN", "creeper CHARGED at spawn (tl=" + (int) threatLevel + ")");
                    }
                }
            }
            case Spider spider -> {
                if (gate(mob, threatLevel, 40, 30, "spider_pounce")) {
                    spider.goalSelector.addGoal(2, new SpiderPounceGoal(spider));
                }
                if (stalker) {
                    spider.goalSelector.addGoal(3, new StalkGoal(spider, 5.0, 1.05, personality));
                }
            }
            case AbstractSkeleton skeleton -> {
                // The numbers passed to gate are the midpoint and width of that feature's threat
                // ramp, here 40 and 30.
                if (gate(mob, threatLevel, 40, 30, "archer_nerves")) {
                    skeleton.goalSelector.addGoal(1, new ArcherNerveGoal(skeleton));
                }
                if (gate(mob, threatLevel, 50, 30, "sidearm")) {
                    skeleton.goalSelector.addGoal(2, new SidearmGoal(skeleton, threatLevel));
                }
                // The 30% draw happens only after the gate passes, and only a skeleton with an
                // empty offhand gets a shield.
                if (!restoring && gate(mob, threatLevel, 58, 28, "skeleton_shield")
                        && rng.nextDouble() < 0.30 && skeleton.getOffhandItem().isEmpty()) {
                    skeleton.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SHIELD));
                    // A low drop chance keeps the granted shield from becoming common loot.
                    skeleton.setDropChance(net.minecraft.world.entity.EquipmentSlot.OFFHAND, 0.05f);
                }
                // Mounts: a sky-visible skeleton may spawn riding a spider or, at higher threat,
                // a skeleton horse. Spawned steeds are made persistent.
                if (!restoring && !skeleton.isPassenger()
                        && gate(mob, threatLevel, 66, 26, "skeleton_mount")
                        && mob.level() instanceof ServerLevel jsl
                        && jsl.canSeeSky(mob.blockPosition())) {
                    // The spider roll is 5%. Only if it fails is the horse tried, which needs the
                    // skeleton_cavalry gate as well and a 6% draw.
                    if (rng.nextDouble() < 0.05) {
                        // spawn can return null, and then the skeleton stays on foot.
                        Mob mount = net.minecraft.world.entity.EntityTypes.SPIDER.spawn(
                                jsl, mob.blockPosition(), net.minecraft.world.entity.EntitySpawnReason.EVENT);
                        if (mount != null) {
                            skeleton.startRiding(mount);
                            // Only the mount is made persistent; the rider's own persistence is
                            // left unchanged.
                            mount.setPersistenceRequired();
                            net.belnenor.util.MindLog.log(jsl.getServer(), "SPAWN", "JOCKEY (natural): skeleton on spider");
                        }
                    } else if (gate(mob, threatLevel, 72, 24, "skeleton_cavalry") && rng.nextDouble() < 0.06) {
                        // Cavalry: skeleton on a skeleton horse.
                        Mob mount = net.minecraft.world.entity.EntityTypes.SKELETON_HORSE.spawn(
                                jsl, mob.blockPosition(), net.minecraft.world.entity.EntitySpawnReason.EVENT);
                        if (mount != null) {
                            skeleton.startRiding(mount);
                            mount.setPersistenceRequired();
                            // The cast holds because skeleton horses are PathfinderMobs.
                            net.belnenor.combat.CavalryGoal.install((net.minecraft.world.entity.PathfinderMob) mount);
                            net.belnenor.util.MindLog.log(jsl.getServer(), "SPAWN", "CAVALRY (natural): skeleton on skeleton horse");
                        }
                    }
                }
                if (gate(mob, threatLevel, 34, 32, "kite")) {
                    skeleton.goalSelector.addGoal(2, new KiteGoal(skeleton));
                }
                // Only skeletons with boldness below 0.4 feint.
                if (gate(mob, threatLevel, 40, 32, "skeleton_feint") && personality.boldness() < 0.4) {
                    skeleton.goalSelector.addGoal(2, new FeintRetreatGoal(skeleton));
                }
                if (gate(mob, threatLevel, 52, 30, "sharpshooter")) {
                    skeleton.goalSelector.addGoal(3, new SharpshooterGoal(skeleton));
                }
                if (stalker) {
                    skeleton.goalSelector.addGoal(4, new StalkGoal(skeleton, 12.0, 1.0, personality));
                }
            }
            case Zombie zombie -> {
                // Every zombie gets the duelist read.
                if (threatLevel >= 0) {
                    zombie.goalSelector.addGoal(1, new net.belnenor.combat.DuelistGoal(zombie));
                }
                if (!restoring && gate(mob, threatLevel, 54, 30, "zombie_shield")
                        && rng.nextDouble() < 0.35
                        && zombie.getOffhandItem().isEmpty()) {
                    zombie.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SHIELD));
                    zombie.setDropChance(net.minecraft.world.entity.EquipmentSlot.OFFHAND, 0.05f);
                }
                // Vanguard: visible axe + shield from spawn.
                if (!restoring && gate(mob, threatLevel, 60, 28, "vanguard") && rng.nextDouble() < 0.24) {
                    zombie.addTag("escalation.vanguard");
                    zombie.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                            new net.minecraft.world.item.ItemStack(threatLevel >= 80
                                    ? net.minecraft.world.item.Items.DIAMOND_AXE : net.minecraft.world.item.Items.IRON_AXE));
                    // An offhand item already there, such as the shield from the roll above, is
                    // kept.
                    if (zombie.getOffhandItem().isEmpty()) {
                        zombie.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SHIELD));
                    }
                    zombie.setDropChance(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 0.05f);
                    zombie.setDropChance(net.minecraft.world.entity.EquipmentSlot.OFFHAND, 0.05f);
                }
                // Less bold zombies may feint a retreat.
                if (gate(mob, threatLevel, 40, 32, "zombie_feint") && personality.boldness() < 0.4) {
                    zombie.goalSelector.addGoal(0, new FeintRetreatGoal(zombie));
                }
                if (stalker) {
                    zombie.goalSelector.addGoal(1, new StalkGoal(zombie, 4.0, 1.0, personality));
                }
                // Bold zombies may charge.
                if (gate(mob, threatLevel, 50, 30, "zombie_charge") && personality.boldness() > 0.0f) {
                    zombie.goalSelector.addGoal(2, new ZombieChargeGoal(zombie));
                }
                if (gate(mob, threatLevel, 36, 34, "door_break")) {
                    // Breaking a door gets faster as threat rises, with a floor of 3 seconds. For
                    // example, tl 36 gives 12 - 3.6 = 8.4, so 8 s and 160 ticks. tl 90 and above
                    // gives 3 s and 60 ticks, and tl 0 gives 12 s. Any difficulty except peaceful
                    // allows breaking.
                    int seconds = (int) Math.max(3, 12 - threatLevel / 10.0);
                    zombie.goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.BreakDoorGoal(
                            zombie, seconds * 20, difficulty -> difficulty != net.minecraft.world.Difficulty.PEACEFUL) {
                        // The base goal counts the time in ticks and never goes under 240 of them.
                        @Override
                        protected int getDoorBreakTime() {
                            return seconds * 20;
                        }
                    });
                }
                if (gate(mob, threatLevel, 50, 30, "knock")) {
                    zombie.goalSelector.addGoal(4, new KnockGoal(zombie));
                }
                // Cavalry: a sky-visible zombie may spawn riding a zombie horse.
                if (!restoring && !zombie.isPassenger()
                        && gate(mob, threatLevel, 72, 24, "zombie_cavalry")
                        && rng.nextDouble() < 0.06
                        && mob.level() instanceof ServerLevel zsl
                        && zsl.canSeeSky(mob.blockPosition())) {
                    // Same pattern as the skeleton horse: spawn can return null, and the mount is
                    // made persistent and given the cavalry goal.
                    Mob mount = net.minecraft.world.entity.EntityTypes.ZOMBIE_HORSE.spawn(
                            zsl, mob.blockPosition(), net.minecraft.world.entity.EntitySpawnReason.EVENT);
                    if (mount != null) {
                        zombie.startRiding(mount);
                        mount.setPersistenceRequired();
                        net.belnenor.combat.CavalryGoal.install((net.minecraft.world.entity.PathfinderMob) mount);
                        net.belnenor.util.MindLog.log(zsl.getServer(), "SPAWN", "CAVALRY (natural): zombie on zombie horse");
                    }
                }
                // Class-specific goals: miners break blocks, scouts recon.
                switch (net.belnenor.mob.MobClass.of(zombie)) {
                    // The miner's argument is 3 + tl/30, truncated. For example, tl 29 gives 3 and
                    // tl 60 gives 5.
                    case MINER -> zombie.goalSelector.addGoal(0,
                            new MinerBreakGoal(zombie, 3 + (int) (threatLevel / 30)));
                    case SCOUT -> zombie.goalSelector.addGoal(0, new ScoutGoal(zombie));
                    // Without case null, a switch on a null class would throw. With it, an
                    // unclassed zombie simply gets nothing.
                    case null, default -> {
                    }
                }
            }
            case EnderMan enderman -> {
                // From tier 60 endermen target players on sight at target priority 2, without
                // waiting to be looked at.
                if (threatLevel >= 60) {
                    enderman.targetSelector.addGoal(2,
                            new NearestAttackableTargetGoal<>(enderman, Player.class, true));
                }
                // Torch snuffing is a trait latched by tag.
                boolean snufferGate = enderman.entityTags().contains(TORCH_SNUFF_TAG)
                        || (!restoring && threatLevel >= 45 && rng.nextDouble() < 0.35);
                // Unlike the gated features, this uses a plain 35% draw from tier 45. The tag is
                // what keeps the outcome the same across restores.
                if (snufferGate) {
                    enderman.addTag(TORCH_SNUFF_TAG);
                    enderman.goalSelector.addGoal(4, new TorchSnuffGoal(enderman));
                }
                // Both blink goals share the 55 threshold. The dodge sits at priority 1, ahead of
                // the strike at 2.
                if (threatLevel >= 55) {
                    enderman.goalSelector.addGoal(2, new BlinkStrikeGoal(enderman));
                }
                if (threatLevel >= 55) {
                    enderman.goalSelector.addGoal(1, new net.belnenor.combat.BlinkDodgeGoal(enderman));
                }
            }
            case Witch witch -> {
                if (threatLevel >= 40) {
                    witch.goalSelector.addGoal(1, new WitchSupportGoal(witch));
                }
            }
            // This reaches only PathfinderMobs not matched above. Non-elite ones get nothing from
            // this case.
            case PathfinderMob pathfinder -> {
                if (stalker && elite) {
                    pathfinder.goalSelector.addGoal(2, new StalkGoal(pathfinder, 6.0, 1.0, personality));
                }
                // Elite melee mobs get the duelist read; ranged mobs do not.
                if (elite && threatLevel >= 0 && !(pathfinder instanceof net.minecraft.world.entity.monster.RangedAttackMob)) {
                    pathfinder.goalSelector.addGoal(1, new net.belnenor.combat.DuelistGoal(pathfinder));
                }
            }
            // Mobs that are not PathfinderMobs get only the generic goals above.
            default -> {
            }
        }
    }
    private static final double STALK_MIN_TL = 20;
    /**
     * This prefix is followed by the clamped, rounded tier. recordInstalledThreatLevel,
     * wasInstalled and installedThreatLevel all rely on it.
     */
    private static final String THREAT_TAG = "escalation.ai_tl:";
    private static final String APPROACH_STALK_TAG = "escalation.approach.stalk";
    private static final String APPROACH_RUSH_TAG = "escalation.approach.rush";
    private static final String CREEPER_SPRINT_TAG = "escalation.ability.sprint_igniter";
    private static final String TORCH_SNUFF_TAG = "escalation.ability.torch_snuff";

    /** Threat tier recorded at installation, or the fallback when none is stored. */
    public static double installedThreatLevel(Mob mob, double fallback) {
        // Returns the first threat tag found. For example, "escalation.ai_tl:58" gives 58.0,
        // clamped to 0..100. An unparsable value returns the fallback at once.
        for (String tag : mob.entityTags()) {
            if (!tag.startsWith(THREAT_TAG)) {
                continue;
            }
            try {
                return Math.max(0, Math.min(100, Double.parseDouble(
                        tag.substring(THREAT_TAG.length()))));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /** Encounter context — the same facts for record and select, read at approach time. */
    private static net.belnenor.learning.EncounterContext contextOf(Mob mob) {
        // Sky visible at the mob's position means OPEN terrain; otherwise it is CAVE.
        boolean open = mob.level().canSeeSky(mob.blockPosition());
        boolean day = mob.level().isBrightOutside();
        // With no eligible player, the context stays at its defaults: not armored, GROUND and not
        // mobile.
        boolean armored = false;
        net.minecraft.server.level.ServerPlayer nearest =
                net.belnenor.threat.ThreatManager.nearestEligiblePlayer(mob, 128);
        net.belnenor.learning.EncounterContext.Vertical vertical =
                net.belnenor.learning.EncounterContext.Vertical.GROUND;
        boolean mobile = false;
        if (nearest != null) {
            int pieces = 0;
            for (var s : new net.minecraft.world.entity.EquipmentSlot[] {
                    net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                    net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
                if (!nearest.getItemBySlot(s).isEmpty()) {
                    pieces++;
                }
            }
            // Counts as armored when at least 3 of the 4 armor slots are filled.
            armored = pieces >= 3;
            // The heightmap gives the surface height of the player's column, with leaves ignored.
            var ground = mob.level().getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    nearest.blockPosition());
            // AIRBORNE wins first, for gliding or not on the ground. Then the difference to the
            // surface decides. A player at Y 70 over a surface at 66 is ELEVATED, one at Y 50
            // under 64 is SUBTERRANEAN, and anything within 3 counts as GROUND.
            vertical = nearest.isFallFlying() || !nearest.onGround()
                    ? net.belnenor.learning.EncounterContext.Vertical.AIRBORNE
                    : nearest.getY() - ground.getY() >= 3
                    ? net.belnenor.learning.EncounterContext.Vertical.ELEVATED
                    : ground.getY() - nearest.getY() >= 3
                    ? net.belnenor.learning.EncounterContext.Vertical.SUBTERRANEAN
                    : net.belnenor.learning.EncounterContext.Vertical.GROUND;
            // Sprinting or gliding counts as mobile.
            mobile = nearest.isSprinting() || nearest.isFallFlying();
        }
        return new net.belnenor.learning.EncounterContext(
                open ? net.belnenor.learning.EncounterContext.Terrain.OPEN
                        : net.belnenor.learning.EncounterContext.Terrain.CAVE,
                day, armored, vertical, mobile);
    }

    /** Per-individual, deterministic threat gate — some outliers appear earlier, none consume the global RNG. */
    private static boolean gate(Mob mob, double tl, double mid, double width, String salt) {
        // The UUID halves are mixed with the salt's hash, so each feature name gets its own draw
        // for each mob.
        long bits = mob.getUUID().getMostSignificantBits()
                ^ Long.rotateLeft(mob.getUUID().getLeastSignificantBits(), 23)
                ^ (long) salt.hashCode() * -7046029254386353131L;
        // Shift-multiply-shift rounds spread every input bit across the whole word.
        bits ^= bits >>> 33; bits *= -49064778989728563L; bits ^= bits >>> 33;
        // The top 53 bits become a uniform double in [0, 1).
        double outlier = (bits >>> 11) * 0x1.0p-53;
        // Passes when this fixed draw falls below the ramp chance for this tier. The same mob,
        // salt and tier always give the same answer, and no random source is used.
        return outlier < net.belnenor.threat.ThreatRamps.chance(tl, mid, width);
    }
}
