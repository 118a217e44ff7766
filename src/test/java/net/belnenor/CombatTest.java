/*
 * Plays combat scenarios against a scripted Console and checks the entity listing, HUD, sound,
 * particle and log output: the colossus's boss stages and death, the culling of idle monsters,
 * monster infighting and duels, the harm elite traits do to a player, nemesis creation and
 * bloodline saving, and kill rewards. Helpers pull entity ids and numbers out of the printed text
 * with regexes. threatened() builds a world with a higher threat multiplier and lets Steve's
 * threat build, so later spawns carry traits, and find() summons again and again until one mob
 * shows a wanted trait, so no test depends on a lucky first spawn.
 */
package net.belnenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E8-E14: the colossus, combat rules, player pain, nemeses and bloodlines, rewards, the entity guard. */
class CombatTest {
    /**
     * Each test gets a new directory; threatened() and the tests create their worlds beneath it,
     * and the mind log is read from its logs folder.
     */
    @TempDir
    Path dir;

    /** Hard, netherite gear and three days in the End on a pillar out of reach (threat_multiplier 3 in the config) raise Steve's threat by play. */
    private Console threatened() throws Exception {
        Path world = dir.resolve("world");
        // Opening and closing a Console once writes the default server config, which is then
        // edited before the real session; String.replace does nothing if the default line differs,
        // leaving the multiplier at 1.
        new Console(world).close();
        Path config = world.resolve("serverconfig/escalation-server.toml");
        Files.writeString(config, Files.readString(config).replace("threat_multiplier = 1.0", "threat_multiplier = 3.0"));
        Console console = new Console(world);
        // Hard difficulty, full netherite and 72000 ticks on a stone pillar in the End at y 100
        // build the threat that later elite, duelist and nemesis spawns rely on; Steve ends back
        // in the overworld at spawn.
        console.run("join Steve", "difficulty hard", "give Steve minecraft:netherite_helmet", "give Steve minecraft:netherite_chestplate",
                "give Steve minecraft:netherite_leggings", "give Steve minecraft:netherite_boots", "give Steve minecraft:netherite_sword",
                "tp Steve 0.5 64 0.5 the_end", "place Steve minecraft:stone 0 99 0", "tp Steve 0.5 100 0.5", "tick 72000", "tp Steve 0.5 64 0.5 overworld");
        // The caller owns the returned Console and must close it, which every caller does with
        // try-with-resources.
        return console;
    }

    /** The id of the first listed entity whose line holds the text, or null. */
    private static String id(String out, String text) {
        // Each match runs from "#digits " to the end of its line, and group 1 is the digits
        // without the hash, so callers add "#" when they issue commands; for the line "#12
        // minecraft:zombie ..." and text "zombie" the result is "12".
        Matcher m = Pattern.compile("#(\\d+) [^\\n]*").matcher(out);
        while (m.find()) if (m.group().contains(text)) return m.group(1);
        return null;
    }

    private static String line(Console console, String id) {
        // Each call runs "entities" again for a new listing; the space after the id keeps #1 from
        // matching #12, and an entity that is gone gives an empty string, so contains checks
        // simply fail.
        return console.run("entities").lines().filter(l -> l.startsWith("#" + id + " ")).findFirst().orElse("");
    }

    /**
     * The regex must capture the wanted number in group 1; no match fails the test and prints the
     * whole text.
     */
    private static double number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return Double.parseDouble(m.group(1));
    }

    /** Summons until a mob's line matches the pattern; the others are put down. */
    private static String find(Console console, String summon, String pattern) {
        // At most 200 tries, then the test fails.
        for (int i = 0; i < 200; i++) {
            String out = console.run(summon);
            // Passing "#" picks the first id line of the summon output, which is taken to be the
            // new mob.
            String id = id(out, "#");
            // The pattern is matched against the whole summon output, not only the mob's line.
            if (Pattern.compile(pattern).matcher(out).find()) return id;
            // A mob that misses is killed with 1000 damage so it does not take part in later
            // checks.
            console.run("hurt " + id + " 1000");
        }
        throw new AssertionError("no mob matching " + pattern);
    }

    @Test
    void colossusStagesBossBarMovesDamageRulesCollapseAndHeart() {
        try (Console c = new Console(dir.resolve("world"))) {
            c.run("join Steve", "give Steve minecraft:netherite_helmet", "give Steve minecraft:netherite_chestplate",
                    "give Steve minecraft:netherite_leggings", "give Steve minecraft:netherite_boots");
            String col = id(c.run("summon escalation:colossus 5 64 0 COMMAND"), "colossus");
            // The boss bar appears after one tick, with its colour code and stage name following
            // the health fraction.
            assertTrue(c.run("tick 1", "hud").contains("[boss bar] §7The Colossus — Stoneclad 100%"));
            // Waits up to 40 rounds of 10 ticks for the listing to show one of the colossus's
            // moves.
            for (int i = 0; i < 40 && !line(c, col).matches(".*actions=(sweep|kick|slam|throw|grab|charge|leap): .*"); i++) c.run("tick 10");
            assertTrue(line(c, col).matches(".*actions=(sweep|kick|slam|throw|grab|charge|leap): .*"), line(c, col));
            c.run("hurt #" + col + " 100 Steve");
            // 100 damage leaves 375 of 420, so only 45 got through: the plating takes 55% off.
            assertTrue(line(c, col).contains("hp 375.0/420.0"), "the plating takes 55% off");
            // A further 150 is cut to 67.5 by the plating, leaving 307.5 of 420, which the bar
            // shows as 73%.
            c.run("hurt #" + col + " 150 Steve", "tick 1");
            assertTrue(c.run("hud").contains("[boss bar] §eThe Colossus — Cracked 73%"));
            // Once Cracked the plating tag is gone, so later hits land in full.
            assertFalse(line(c, col).contains("escalation.plated"));
            // 307.5 − 100 = 207.5, or 49% of 420, which enters Furious and limps an arm.
            c.run("hurt #" + col + " 100 Steve", "tick 1");
            assertTrue(c.run("hud").contains("[boss bar] §cThe Colossus — Furious 49%"));
            assertTrue(line(c, col).contains("injury=arm_limp"));
            // 207.5 − 120 = 87.5, or 21% of 420, which enters CATACLYSM.
            c.run("hurt #" + col + " 120 Steve", "tick 1");
            assertTrue(c.run("hud").contains("[boss bar] §5The Colossus — CATACLYSM 21%"));
            String body = line(c, col);
            // Moves Steve onto the colossus each tick until it is no longer leaping and its y is
            // at most 64.5, reading x, y and z from the "(x, y, z) hp" part of its line.
            for (int i = 0; i < 100 && (body.contains("actions=leap") || number(body, ", ([\\d.]+), -?[\\d.]+\\) hp") > 64.5); i++) {
                c.run("tp Steve " + number(body, "\\((-?[\\d.]+),") + " 64 " + number(body, ", (-?[\\d.]+)\\) hp"), "tick 1");
                body = line(c, col);
            }
            // The landing spot is kept for the killing blow and for the collapse test that
            // follows.
            String x = String.valueOf(number(body, "\\((-?[\\d.]+),")), z = String.valueOf(number(body, ", (-?[\\d.]+)\\) hp"));
            // The last 100 damage is more than the 87.5 left, so the colossus dies and its heart
            // is used.
            String out = c.run("tp Steve " + x + " 64 " + z, "hurt #" + col + " 100 Steve", "tick 1", "entities");
            assertTrue(out.contains("You consume the Colossus Heart") && out.contains("Colossus died (player_attack, by Steve)"), out);
            assertTrue(out.contains("minecraft:netherite_scrap") && out.contains("minecraft:golden_apple"), "the titan's purse");
            // Steve's max health now reads 24.0 with a 4.0 colossus_heart modifier, 20 plus 4.
            assertTrue(out.matches("(?s).*minecraft:player [^\\n]*/24\\.0 [^\\n]*max_health colossus_heart 4\\.0.*"), out);
            assertTrue(line(c, col).contains("actions=collapse"), line(c, col));
            // 28 ticks after the kill a zombie is put on the same spot; it is killed by the
            // Colossus within 5 more ticks, so the collapse still deals damage.
            c.run("tp Steve " + x + " 64 " + z, "tick 28", "summon minecraft:zombie " + x + " 64 " + z + " EVENT");
            out = c.run("tick 5");
            assertTrue(out.contains("died (mob_attack, by Colossus)"), out);
            // Ten ticks later the body and its boss bar are gone, and a shockwave particle is
            // left.
            out = c.run("tick 10", "entities", "hud", "particles");
            assertFalse(out.contains("escalation:colossus") || out.contains("boss bar"), out);
            assertTrue(out.contains("particle escalation:shockwave_crimson x0 at"), "a ring particle carries its radius as its speed");
            // A second colossus is taken from full health to death in one 1000-point blow.
            String one = id(c.run("summon escalation:colossus 5 64 0 COMMAND", "tick 1", "sounds", "particles"), "colossus");
            out = c.run("hurt #" + one + " 1000 Steve", "tick 1", "sounds", "particles");
            assertTrue(line(c, one).contains("actions=collapse"), "a blow that skips the stages: " + line(c, one));
            assertFalse(out.contains("warden.roar") || out.contains("shockwave_dread"), "no stage-up roar or ring while dying: " + out);
        }
    }

    @Test
    void idleMonstersAreReapedAboveSevenHundredAndTheMindLogRecordsIt() throws Exception {
        try (Console c = new Console(dir.resolve("world"))) {
            c.run("join Steve");
            // 705 zombies on a grid 30 wide, x 1000 to 1029 and z 1000 to 1023, all far from the
            // player.
            for (int i = 0; i < 705; i++) c.run("summon minecraft:zombie " + (1000 + i % 30) + " 64 " + (1000 + i / 30) + " COMMAND");
            // One more zombie next to spawn, which must survive.
            String near = id(c.run("summon minecraft:zombie 10 64 10 COMMAND"), "zombie");
            c.run("tick 600");
            // 706 monsters less the 40 culled leaves 666 zombies, matching the mind log line.
            assertEquals(666, c.run("entities").lines().filter(l -> l.contains("minecraft:zombie")).count());
            assertTrue(line(c, near).contains("minecraft:zombie"), "a monster near a player is never reaped");
        }
        // The log is read after the Console is closed, from dir/logs beside the world rather than
        // inside it.
        String log = Files.readString(dir.resolve("logs/escalation-mind.log"));
        assertTrue(log.startsWith("=== ESCALATION MIND LOG") && log.contains("[d000 00600] [PERF     ] ") && log.contains("monsters=706 reaped=40 players=1"), log);
    }

    @Test
    void monstersSpareEachOtherAtThreatAndDuelWithRingStrikesAndShields() throws Exception {
        // In a world without raised threat a zombie hit by another takes the damage and targets
        // the attacker.
        try (Console calm = new Console(dir.resolve("calm"))) {
            calm.run("join Steve");
            String a = id(calm.run("summon minecraft:zombie 150 64 0 EVENT"), "zombie"), b = id(calm.run("summon minecraft:zombie 150 64 4 EVENT"), "zombie");
            calm.run("hurt #" + a + " 5 #" + b, "tick 2");
            assertTrue(number(line(calm, a), " hp ([\\d.]+)/") < 20 && line(calm, a).contains("target=#" + b), line(calm, a));
        }
        try (Console c = threatened()) {
            // The negative lookahead rules out scouts; the mob's output must also carry the rush
            // approach tag.
            String duelist = "^(?!.*escalation\\.class\\.scout).*escalation\\.approach\\.rush";
            String a = find(c, "summon minecraft:zombie 150 64 0 EVENT", duelist), b = find(c, "summon minecraft:zombie 150 64 4 EVENT", duelist);
            // Keeps the "hp/max" text so it can be compared exactly after the hit.
            String before = line(c, a).replaceAll(".* hp ([\\d.]+/[\\d.]+) .*", "$1");
            c.run("hurt #" + a + " 5 #" + b, "tick 2");
            // At raised threat the hit is spared: the hp text is unchanged and no target is set.
            assertTrue(line(c, a).contains("hp " + before + " ") && !line(c, a).contains("target=#" + b), line(c, a));
            // Steve stands 6 blocks on the negative z side of the first duelist.
            String steve = id(c.run("tp Steve 150.5 64 -6", "entities"), "minecraft:player");
            double health = number(line(c, steve), " hp ([\\d.]+)/");
            boolean ring = false, struck = false;
            // Up to 40 rounds of 5 ticks, until both duelists list DuelistGoal and Steve's health
            // has fallen below its starting value.
            for (int i = 0; i < 40 && !(ring && struck); i++) {
                c.run("tick 5");
                ring |= line(c, a).contains("*DuelistGoal") && line(c, b).contains("*DuelistGoal");
                struck |= number(line(c, steve), " hp ([\\d.]+)/") < health;
            }
            assertTrue(ring && struck, "both circle Steve in the ring and strike");
            // A third duelist that also holds a shield in its offhand.
            String z = find(c, "summon minecraft:zombie 300 64 0 EVENT", duelist + ".*offhand=minecraft:shield");
            c.run("tp Steve 300.5 64 -3", "attack Steve #" + z, "sounds");
            boolean blocked = false;
            // Each tick checks whether the shield is raised; only then is a 0.5 hit tried, which
            // counts as blocked when the block sound plays and hp is unchanged.
            for (int i = 0; i < 400 && !blocked; i++) {
                c.run("tick 1");
                String zombie = line(c, z);
                if (!zombie.contains("using minecraft:shield")) continue;
                String hp = zombie.replaceAll(".* hp ([\\d.]+/[\\d.]+) .*", "$1");
                blocked = c.run("hurt #" + z + " 0.5 Steve", "sounds").contains("item.shield.block") && line(c, z).contains("hp " + hp + " ");
            }
            assertTrue(blocked, "a raised shield stops the hit");
        }
    }

    @Test
    void playerPainGrappleKnockUpPoisonTridentPiercingThornsVolatileBluffAndBlast() throws Exception {
        try (Console c = threatened()) {
            String steve = id(c.run("entities"), "minecraft:player");
            String z = id(c.run("summon minecraft:zombie 150 64 0 EVENT"), "zombie");
            // A 6-point hit from a zombie on full-netherite Steve.
            c.run("hurt Steve 6 #" + z);
            assertTrue(number(line(c, steve), " hp ([\\d.]+)/") < 18.5, "armour alone would leave 18.8: a slice of the hit pierces it");
            // An elite without venom or spikes, so the slowness and mining fatigue below come only
            // from its hits.
            String elite = find(c, "summon minecraft:zombie 150 64 0 EVENT", "^(?!.*escalation\\.(venomous|spiked)).*escalation\\.elite");
            String venomous = find(c, "summon minecraft:zombie 150 64 0 EVENT", "escalation.venomous");
            // A spiked zombie without a shield, so Steve's attack lands and thorns can answer it.
            String spiked = find(c, "summon minecraft:zombie 150 64 0 EVENT", "^(?!.*offhand=minecraft:shield).*escalation\\.spiked");
            String volatileOne = find(c, "summon minecraft:zombie 150 64 8 EVENT", "escalation.volatile");
            // One small hit every 161 ticks, up to 30 tries, until slowness appears.
            for (int i = 0; i < 30 && !line(c, steve).contains("effect[slowness"); i++) c.run("tick 161", "hurt Steve 0.1 #" + elite);
            assertTrue(line(c, steve).contains("effect[slowness") && line(c, steve).contains("effect[mining_fatigue"), line(c, steve));
            // A water pool at x 300 to 306, y 64 to 66, z 0 to 2; the stone at x 306 gives Steve a
            // perch at y 66 at the pool's edge.
            for (int x = 300; x <= 306; x++) for (int y = 64; y <= 66; y++) for (int zz = 0; zz <= 2; zz++) c.run("place Steve minecraft:water " + x + " " + y + " " + zz);
            c.run("place Steve minecraft:stone 306 64 1", "place Steve minecraft:stone 306 65 1", "tp Steve 306.5 66 1.5");
            // A drowned with a trident at the far end of the pool, 6 blocks west of Steve.
            find(c, "summon minecraft:drowned 300 64 1 EVENT", "mainhand=minecraft:trident");
            // It throws every two seconds; a throw may miss.
            for (int i = 0; i < 160 && number(line(c, steve), "\\((-?[\\d.]+),") > 306.3; i++) c.run("tick 5");
            assertTrue(number(line(c, steve), "\\((-?[\\d.]+),") < 306.3, "the trident hit pulls Steve toward the drowned");
            // Steve stands next to the mobs summoned at 150 64 0, within reach of the spiked
            // zombie.
            c.run("tp Steve 150.5 64 -1.5");
            double hp = number(line(c, steve), " hp ([\\d.]+)/");
            c.run("attack Steve #" + spiked);
            assertTrue(number(line(c, steve), " hp ([\\d.]+)/") < hp, "thorns");
            // Killing the volatile zombie sets off an explosion of radius 1.6.
            assertTrue(c.run("hurt #" + volatileOne + " 1000").contains("[world] explosion of radius 1.6"));
            c.run("tp Steve 0.5 64 0.5");
            String bluffed = null;
            for (int i = 0; i < 100 && bluffed == null; i++) {
                String creeper = id(c.run("summon minecraft:creeper 150 64 16 EVENT"), "creeper");
                // 100 damage would kill a plain creeper; a bluffing one is left at 2 hp.
                c.run("hurt #" + creeper + " 100 Steve");
                if (line(c, creeper).contains("escalation.bluffed")) bluffed = line(c, creeper);
            }
            assertNotNull(bluffed, "one creeper in five bluffs");
            assertTrue(bluffed.contains(" hp 2.0/"), bluffed);
            // The expected radius is 3 scaled by the blast tag as a percentage, so blast:120 gives
            // 3.6; the explosion 31 ticks later may be that radius or double it, within 0.06.
            double radius = 3 * number(bluffed, "escalation\\.blast:(\\d+)") / 100, blast = number(c.run("tick 31"), "explosion of radius ([\\d.]+)");
            assertTrue(radius > 3 && (Math.abs(blast - radius) < 0.06 || Math.abs(blast - 2 * radius) < 0.06), blast + " " + bluffed);
            c.run("hurt Steve 0.1 #" + venomous);
            assertTrue(line(c, steve).contains("effect[poison"), line(c, steve));
            // A colossus 20 blocks east of where Steve is put next.
            String col = id(c.run("summon escalation:colossus 60 64 0 EVENT"), "colossus");
            c.run("tp Steve 40.5 64 0.5", "sounds");
            assertTrue(c.run("hurt Steve 0.1 #" + col, "sounds").contains("entity.iron_golem.attack"));
            c.run("tick 1");
            // Reads y from "(x, y, z)" and requires it above 64.5 one tick after the slam.
            assertTrue(number(line(c, steve), "\\(-?[\\d.]+, ([\\d.]+),") > 64.5, "the slam knocks Steve up");
        }
    }

    @Test
    void aKillerBecomesANemesisThatTauntsAndItsBloodlineIsRecorded() throws Exception {
        try (Console c = threatened()) {
            // a walled, roofed pen keeps the killer in the shade and out of sight; Steve waits on a platform out of reach
            for (int y = 64; y <= 67; y++) for (int x = -1; x <= 1; x++) for (int z = 89; z <= 91; z++) {
                if (y == 67 || x != 0 || z != 90) c.run("place Steve minecraft:stone " + x + " " + y + " " + z);
            }
            // A 3-by-3 platform at y 99 under the spot Steve is sent to later.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) c.run("place Steve minecraft:stone " + x + " 99 " + z);
            // Leaves out the miner class so the pen holds the killer, and requires a genome tag.
            String killer = find(c, "summon minecraft:zombie 0 64 90 EVENT", "^(?!.*escalation\\.class\\.miner).*escalation\\.genome:");
            assertTrue(line(c, killer).contains("escalation.bloodline_owner:"), line(c, killer));
            // 1000 damage from the chosen zombie kills Steve.
            String out = c.run("hurt Steve 1000 #" + killer, "tick 2");
            assertTrue(out.contains("has tasted your blood. It remembers."), out);
            String nemesis = line(c, killer);
            // Becoming a nemesis adds an owner tag, a 20.0 nemesis_health bonus and a name
            // starting with the §4 colour code.
            assertTrue(nemesis.contains("escalation.nemesis_owner:") && nemesis.contains("max_health nemesis_health 20.0") && nemesis.contains(" \"§4"), nemesis);
            c.run("tick 20", "tp Steve 0.5 100 0.5", "sounds");
            boolean roared = false;
            // Up to 40 rounds of 800 ticks waiting for the roar.
            for (int i = 0; i < 40 && !roared; i++) roared = c.run("tick 800", "sounds").contains("entity.warden.roar");
            assertTrue(roared, "the nemesis roars at its owner from afar");
            // "save" writes the bloodline pool under world/data, so the file can be read while the
            // Console is still open.
            c.run("save");
            String pool = Files.readString(dir.resolve("world/data/escalation_bloodline.json"));
            assertTrue(pool.contains("\"fitness\": 1.0"), pool);
        }
    }

    @Test
    void killsPayScaledExperienceAPurseATrophyHeadAndTheTrophyAura() throws Exception {
        try (Console c = threatened()) {
            String steve = id(c.run("entities"), "minecraft:player");
            String z = id(c.run("summon minecraft:zombie 150 64 0 EVENT"), "zombie");
            // Killing a plain zombie at raised threat must drop at least 9 experience.
            assertTrue(number(c.run("hurt #" + z + " 1000 Steve"), "dropped (\\d+) experience") >= 9, "5 experience grow with threat");
            // A zombie without a shield kills Steve, becomes a nemesis, and then dies to Steve 22
            // ticks later.
            String n = find(c, "summon minecraft:zombie 3 64 3 EVENT", "^(?!.*offhand=minecraft:shield).*minecraft:zombie");
            c.run("hurt Steve 1000 #" + n, "tick 22");
            String out = c.run("hurt #" + n + " 1000 Steve", "tick 1", "entities");
            // If no head line is found the whole output is used instead, so the coordinate parsing
            // still runs and the later place check fails.
            String head = out.lines().filter(l -> l.contains("1 minecraft:zombie_head \"Head of §4")).findFirst().orElse(out);
            assertTrue(out.matches("(?s).*minecraft:item [^\\n]* minecraft:diamond\n.*") && out.contains(" minecraft:experience_bottle\n"), out);
            // Steve is moved onto the dropped head and 12 ticks pass, so he picks it up.
            c.run("tp Steve " + number(head, "\\((-?[\\d.]+),") + " 64 " + number(head, ", (-?[\\d.]+)\\)"), "tick 12");
            // Tries hotbar slots 0 to 8 until the selected one reports the head.
            for (int slot = 0; slot < 9 && !c.run("select Steve " + slot).contains("zombie_head"); slot++) { }
            assertTrue(c.run("place Steve minecraft:zombie_head 2 64 2").contains("[place] Block{minecraft:zombie_head} at 2, 64, 2"));
            // Up to 5 rounds of 100 ticks for the placed trophy's aura to grant strength.
            for (int i = 0; i < 5 && !line(c, steve).contains("effect[strength"); i++) c.run("tick 100");
            assertTrue(line(c, steve).contains("effect[strength"), line(c, steve));
        }
    }
}
