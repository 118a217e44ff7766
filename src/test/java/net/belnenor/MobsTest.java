package net.belnenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E1-E7: spawn veto, mob upgrades, behaviours, enhancements, squads, Warbrain fights, the war council. */
class MobsTest {
    @TempDir
    Path dir;

    private static final Pattern ID = Pattern.compile("\\[summon\\] #(\\d+)");

    /**
     * Steve in netherite on Hard with threat_multiplier 3 at the spawn, after the given daylight
     * ticks: the mobs' threat is about 30 after 6000 ticks, 50 after 12000 and 90 after 42000.
     */
    private Console threatened(Path world, int ticks) throws IOException {
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/escalation-server.toml"), "threat_multiplier = 3.0\n");
        Console console = new Console(world);
        console.run("join Steve", "difficulty hard", "give Steve minecraft:netherite_helmet", "give Steve minecraft:netherite_chestplate",
                "give Steve minecraft:netherite_leggings", "give Steve minecraft:netherite_boots", "give Steve minecraft:netherite_sword");
        for (int t = 0; t < ticks; t += 6000) console.run("tick 6000", "time 1000");
        return console;
    }

    /** The entity id a summon line printed, or -1 when the spawn was refused. */
    private static int id(String out) {
        Matcher m = ID.matcher(out);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** "target=#id " of Steve, as an `entities` line shows a mob hunting him. */
    private static String huntsSteve(Console console) {
        for (String l : console.run("entities").split("\n")) if (l.contains(" minecraft:player ")) return "target=" + l.substring(0, l.indexOf(' ') + 1);
        return "no Steve";
    }

    /** The `entities` line of one entity. */
    private static String line(Console console, int id) {
        for (String l : console.run("entities").split("\n")) if (l.startsWith("#" + id + " ")) return l;
        return "";
    }

    @Test
    void e1NaturalSpawnsNearAPlayerAreVetoed() throws IOException {
        try (Console console = threatened(dir, 6000)) {
            assertEquals(-1, id(console.run("summon minecraft:zombie 10 64 0")), "inside the spawn bubble");
            assertEquals(-1, id(console.run("summon minecraft:zombie 0 64 40")), "outside the bubble but in Steve's sight");
            assertTrue(id(console.run("summon minecraft:zombie 0 64 -40")) > 0, "behind Steve, outside the bubble");
            assertTrue(id(console.run("summon minecraft:zombie 100 64 0")) > 0, "far from every player");
            assertTrue(id(console.run("summon minecraft:zombie 10 64 0 EVENT")) > 0, "only natural spawns are vetoed");
        }
    }

    /** Summons natural zombies far out, 14 blocks apart so none cluster; returns their summon lines. */
    private static List<String> farZombies(Console console, int count, int x) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) lines.add(console.run("summon minecraft:zombie " + x + " 64 " + (i * 14 - 200)));
        return lines;
    }

    @Test
    void e2NaturalZombiesAreUpgradedMoreAtHigherThreat() throws IOException {
        try (Console console = new Console(dir)) {
            console.run("join Steve");
            // Elites, vanguards and the rare shield-bearer are dressed at any threat; the plain rest come as they are.
            List<String> plain = farZombies(console, 6, 100).stream()
                    .filter(l -> !l.contains("escalation.elite") && !l.contains("escalation.vanguard") && !l.contains("offhand=minecraft:shield")).toList();
            assertFalse(plain.isEmpty());
            for (String l : plain) {
                assertTrue(l.contains("escalation.ai_tl:0") && !l.contains("gear[") && !l.contains("mods["), l);
            }
        }
        try (Console console = threatened(dir.resolve("high"), 12000)) {
            String all = String.join("\n", farZombies(console, 30, 100));
            Matcher tl = Pattern.compile("escalation\\.ai_tl:(\\d+)").matcher(all);
            assertTrue(tl.find() && Integer.parseInt(tl.group(1)) >= 40, all);
            assertTrue(all.contains("head=minecraft:") && all.contains("mainhand=minecraft:"), "armour and weapons: " + all);
            assertTrue(all.contains("{minecraft:"), "enchantments: " + all);
            assertTrue(all.contains("mods[") && all.contains("size_jitter"), "attribute modifiers: " + all);
            assertTrue(all.contains("escalation.class."), "a combat class: " + all);
        }
    }

    @Test
    void e3EachMobTypeGetsItsGoalsWhichMoveAttackAndComeBackAfterARestart() throws IOException {
        String[] types = {"zombie", "skeleton", "creeper", "spider", "enderman", "witch"};
        String[] goals = {"DuelistGoal", "ConscriptGoal", "ConscriptGoal", "ConscriptGoal", "ConscriptGoal", "WitchSupportGoal"};
        try (Console console = new Console(dir.resolve("calm"))) {
            console.run("join Steve");
            int zombie = id(console.run("summon minecraft:zombie 8 64 0 EVENT"));
            console.run("tick 100");
            String hunter = line(console, zombie);
            assertTrue(hunter.contains(huntsSteve(console)) && x(hunter) < 6, hunter);
            assertFalse(Pattern.compile("minecraft:player .* hp 20\\.0/20\\.0").matcher(console.run("entities")).find(), "Steve was hit");
        }
        try (Console console = threatened(dir, 12000)) {
            for (int i = 0; i < types.length; i++) {
                String l = console.run("summon minecraft:" + types[i] + " 100 64 " + (i * 20) + " EVENT");
                assertTrue(l.contains(goals[i]), l);
            }
        }
        try (Console console = new Console(dir)) {
            String out = console.run("join Steve", "tick 2", "entities");
            for (int i = 0; i < types.length; i++) {
                assertTrue(Pattern.compile(" minecraft:" + types[i] + " .*" + goals[i]).matcher(out).find(), out);
            }
        }
    }

    @Test
    void e3APursuerGivesChaseWhileSteveWalksAway() throws IOException {
        try (Console console = threatened(dir, 42000)) {
            int spider = -1;
            for (int i = 0; i < 20 && spider < 0; i++) {
                String l = console.run("summon minecraft:spider 16 64 " + (i * 2 - 20) + " EVENT");
                if (l.contains("PursuitGoal")) spider = id(l);
            }
            assertTrue(spider > 0);
            console.run("hurt " + spider + " 1 Steve", "tick 2");
            // Steve walks off a step each tick, and the chase starts
            boolean chased = false;
            for (int i = 0; i < 40 && !chased; i++) {
                console.run("tp Steve " + (-0.3 * i) + " 64 0", "tick 1");
                chased = line(console, spider).contains("*PursuitGoal");
            }
            assertTrue(chased, line(console, spider));
        }
    }

    @Test
    void e3BAZombieAtHighThreatBreaksADoorInThreeSeconds() throws IOException {
        try (Console console = threatened(dir, 42000)) {
            // At night Steve waits outside an obsidian cell whose only way out is a closed door.
            console.run("time 14000", "tp Steve 90 64 0", "place Steve minecraft:oak_door 99 64 0");
            for (String wall : new String[] {"101 64 0", "100 64 1", "100 64 -1", "101 65 0", "100 65 1", "100 65 -1"}) {
                console.run("place Steve minecraft:obsidian " + wall);
            }
            String zombie = console.run("summon minecraft:zombie 100 64 0 EVENT");
            assertTrue(zombie.contains("BreakDoorGoal"), zombie);
            // Goals tick every other tick: 3 seconds of breaking take 120 ticks, the base goal's 12 take 480.
            console.run("tick 200");
            assertTrue(x(line(console, id(zombie))) < 99, line(console, id(zombie)));
        }
    }

    @Test
    void e4RelentlessHuntersSpeedUpTowardAFarTarget() throws IOException {
        try (Console console = threatened(dir, 42000)) {
            int relentless = -1, plain = -1;
            for (int i = 0; i < 40 && (relentless < 0 || plain < 0); i++) {
                String l = console.run("summon minecraft:spider 100 64 " + (i * 14 - 280) + " EVENT");
                if (l.contains("enhancement:relentless")) relentless = id(l);
                else if (!l.contains("enhancement:")) plain = id(l);
            }
            assertTrue(relentless > 0 && plain > 0);
            console.run("hurt " + relentless + " 1 Steve", "hurt " + plain + " 1 Steve", "tick 20");
            assertTrue(line(console, relentless).contains(huntsSteve(console)) && line(console, relentless).contains("effect[speed"), line(console, relentless));
            assertTrue(line(console, plain).contains(huntsSteve(console)) && !line(console, plain).contains("effect[speed"), line(console, plain));
        }
    }

    @Test
    void e5SquadsShareTargetsVolleyWithdrawAndComeBackAfterARestart() throws IOException {
        try (Console console = threatened(dir, 12000)) {
            // three archers 24 blocks apart, then one amid them: a squad of four; hitting a bait springs its ambush
            // (a stone over each spot hides the sky, so none comes riding: a steed would take an archer's place)
            List<Integer> archers = new ArrayList<>();
            for (String at : new String[] {"12 64 12", "36 64 12", "12 64 36", "24 64 24"}) {
                archers.add(id(console.run("place Steve minecraft:stone " + at.replace(" 64 ", " 67 "), "summon minecraft:skeleton " + at + " PATROL")));
            }
            for (int archer : List.copyOf(archers)) {
                if (!line(console, archer).contains("BaitGoal")) continue;
                archers.remove(Integer.valueOf(archer));
                for (int i = 0; i < 10 && !line(console, archers.get(0)).contains("target="); i++) console.run("hurt " + archer + " 1 Steve", "tick 1");
            }
            String volley = console.run("tick 80", "sounds");
            String squad = line(console, archers.get(0)).replaceAll(".*(escalation\\.squad_id:[0-9a-f-]+).*", "$1");
            for (int archer : archers) assertTrue(line(console, archer).contains(squad) && line(console, archer).contains(huntsSteve(console)), line(console, archer));
            // the draw is sounded, the volley flies, and the squad's record (escalation:squads) holds its cooldown
            assertTrue(volley.contains("entity.skeleton.ambient") && volley.contains("entity.skeleton.shoot"), volley);
            console.run("save");
            String record = Files.readString(dir.resolve("data/escalation_squads.json"));
            record = record.substring(record.indexOf(squad.substring(squad.indexOf(':') + 1)));
            Matcher cooldown = Pattern.compile("\"volley_cooldown\": (-?\\d+)").matcher(record);
            assertTrue(cooldown.find() && Long.parseLong(cooldown.group(1)) > 0, record);
            // eight zombies 150 blocks out form one pack; losing half of it (a quarter, for attrition) sends the rest back
            boolean withdrew = false;
            for (int attempt = 0; attempt < 12 && !withdrew; attempt++) {
                List<String> pack = new ArrayList<>();
                long x = Math.round(150 * Math.cos(attempt * 0.5)), z = Math.round(150 * Math.sin(attempt * 0.5));
                for (int i = 0; i < 8; i++) pack.add("#" + id(console.run("summon minecraft:zombie " + (x + i % 4) + " 64 " + (z + i / 4) + " PATROL")) + " ");
                String all = console.run("entities"), tag = packTag(all, pack.get(0));
                if (!pack.stream().allMatch(p -> packTag(all, p).equals(tag))) continue;
                for (int i = 0; i < 4 && !withdrew; i++) withdrew = kill(console, pack.get(i)).contains("They fall back into the dark");
            }
            assertTrue(withdrew);
        }
        try (Console console = new Console(dir)) {
            // Steve waits far off, where none of the pack dispersing by day can happen upon him first
            String back = console.run("join Steve", "tp Steve 0 64 -1000", "tick 2400");
            assertTrue(back.contains("...they're back."), back);
        }
    }

    @Test
    void e5ABaitStruckFromAfarSpringsTheAmbush() throws IOException {
        try (Console console = threatened(dir, 12000)) {
            // squads of three archers far from Steve (a stone over each spot, so none comes riding) until one sends out a bait
            String bait = "";
            for (int k = 0; k < 16 && bait.isEmpty(); k++) {
                for (String at : new String[] {"40 64 " + k * 30, "43 64 " + k * 30, "41 64 " + (k * 30 + 3)}) {
                    console.run("place Steve minecraft:stone " + at.replace(" 64 ", " 67 "), "summon minecraft:skeleton " + at + " PATROL");
                }
                for (String l : console.run("tick 5", "entities").split("\n")) if (l.contains("*BaitGoal")) bait = l;
            }
            assertFalse(bait.isEmpty(), "no squad sent out a bait");
            String squad = bait.replaceAll(".*(escalation\\.squad_id:[0-9a-f-]+).*", "$1"), self = bait.substring(0, bait.indexOf(' ') + 1);
            console.run("hurt " + self.substring(1) + "1 Steve", "tick 5");
            // the rest of the squad turns on Steve
            List<String> rest = new ArrayList<>();
            for (String l : console.run("entities").split("\n")) if (l.contains(squad) && !l.startsWith(self)) rest.add(l);
            assertEquals(2, rest.size(), bait);
            for (String l : rest) assertTrue(l.contains(huntsSteve(console)), l);
        }
    }

    /** An obsidian ring three and four blocks out from Steve, three blocks high (too thick for a phase step to cross). */
    private static void wallIn(Console console) {
        for (int y = 64; y <= 66; y++) {
            for (int d = 3; d <= 4; d++) {
                for (int i = -d; i <= d; i++) console.run("place Steve minecraft:obsidian " + i + " " + y + " -" + d, "place Steve minecraft:obsidian " + i + " " + y + " " + d);
                for (int i = 1 - d; i < d; i++) console.run("place Steve minecraft:obsidian -" + d + " " + y + " " + i, "place Steve minecraft:obsidian " + d + " " + y + " " + i);
            }
        }
    }

    /** Steve strikes down every steed (a summoned mob may spawn riding one), so the riders go on foot. */
    private static void unhorse(Console console) {
        for (String l : console.run("entities").split("\n")) if (l.contains("_horse ") || l.contains(" minecraft:spider ")) kill(console, l);
    }

    /** Summons EVENT mobs on foot that Steve then provokes; returns their ids. */
    private static List<Integer> attackers(Console console, String... typeAndPlace) {
        List<Integer> ids = new ArrayList<>();
        for (String s : typeAndPlace) ids.add(id(console.run("summon minecraft:" + s + " EVENT")));
        unhorse(console);
        for (int id : ids) console.run("hurt " + id + " 1 Steve");
        return ids;
    }

    @Test
    void e6AWarbrainFightGivesOrdersBuffsShowsItsBarAndFollowsTheOracle() throws IOException {
        Path world = dir.resolve("world");
        try (Console console = threatened(world, 6000)) {
            wallIn(console);
            // a long siege of the ring teaches the Oracle's clone how Steve fights
            List<Integer> first = attackers(console, "zombie 7 64 7", "zombie -7 64 7", "zombie 7 64 -7", "zombie -7 64 -7");
            for (int t = 0; t < 26000; t += 2000) console.run("tick 2000", "time 1000");
            for (int id : first) kill(console, line(console, id));
            console.run("tick 100");
            List<Integer> fight = attackers(console, "zombie 6 64 0", "zombie 6 64 2", "zombie 6 64 -2", "skeleton 8 64 1", "skeleton 8 64 -1", "skeleton 9 64 0");
            // the bar, the orders and the archers' formation strength, sampled twice a second
            String seen = "";
            for (int i = 0; i < 30 && !(seen.contains("[boss bar] §4Horde Assault") && seen.contains("*ConscriptGoal") && seen.contains("effect[strength")); i++) {
                seen += console.run("tick 10", "hud");
                for (int id : fight) seen += line(console, id).replaceAll(" tags\\[.*\\] gear", " gear") + "\n";
            }
            assertTrue(seen.contains("[boss bar] §4Horde Assault §8• §c") && seen.contains(" remain"), seen);
            assertTrue(seen.contains("*ConscriptGoal"), seen);
            assertTrue(seen.contains("effect[strength"), seen);
            // the fight goes on until the Oracle's pick differs from the play in hand
            for (int i = 0; i < 10 && !Files.readString(dir.resolve("logs/escalation-mind.log")).contains("[oracle foresight]"); i++) console.run("tick 300");
        }
        assertTrue(Files.readString(dir.resolve("logs/escalation-mind.log")).contains("[oracle foresight]"));
    }

    /** The squad tag of the entity whose line starts with the prefix, or "none". */
    private static String packTag(String entities, String prefix) {
        for (String l : entities.split("\n")) if (l.startsWith(prefix)) return l.replaceAll(".*(escalation\\.squad_id:[0-9a-f-]+).*", "$1");
        return "none";
    }

    /** Steve strikes the entity of this `entities` line until it dies (a raised shield may block a blow). */
    private static String kill(Console console, String entityLine) {
        String out = "";
        for (int i = 0; i < 10 && !entityLine.isEmpty() && !out.contains("died (player_attack"); i++) out += console.run("hurt " + entityLine.substring(1, entityLine.indexOf(' ')) + " 1000 Steve");
        return out;
    }

    /** A convincing decoy: an armour stand Steve dresses in a helmet and boots. */
    private static int decoy(Console console, int x) {
        int stand = id(console.run("summon minecraft:armor_stand " + x + " 64 0"));
        console.run("give Steve minecraft:iron_helmet", "give Steve minecraft:iron_boots", "select Steve 2", "click Steve #" + stand, "select Steve 3", "click Steve #" + stand);
        return stand;
    }

    @Test
    void e7ScoutProbesAndCaptainsFallAndHuntersLearnDecoys() throws IOException {
        try (Console console = threatened(dir, 42000)) {
            // no mob griefing: no breach, so every strike on the walled Steve is a direct one led by a captain
            console.run("gamerule mobGriefing false");
            wallIn(console);
            // at night two hunters burn two decoys; the third stands
            console.run("time 14000");
            console.run("summon minecraft:zombie 110 64 0 EVENT", "summon minecraft:zombie 110 64 4 EVENT");
            unhorse(console);
            for (int x : new int[] {95, 85}) {
                decoy(console, x);
                String burnt = console.run("tick 300");
                assertTrue(burnt.contains("Armor Stand died (mob_attack"), burnt);
            }
            int last = decoy(console, 75);
            console.run("tick 600");
            assertTrue(line(console, last).contains("hp 20.0/20.0"), line(console, last));
            // the General sends scout probes or a strike led by a named captain each night; Steve looks out every 100 ticks
            String probeDeath = "", captainDeath = "";
            for (int night = 0; night < 6 && (probeDeath.isEmpty() || captainDeath.isEmpty()); night++) {
                console.run("time 12900");
                for (int t = 0; t < 2500; t += 100) {
                    for (String l : console.run("entities").split("\n")) {
                        if (l.contains("escalation.probe_owner:")) probeDeath += kill(console, l);
                        if (l.contains("escalation.captain")) captainDeath += kill(console, l);
                    }
                    console.run("tick 100");
                }
                console.run("time 23900", "tick 200");
            }
            assertTrue(probeDeath.contains("[Steve] §7The scout dies with your secrets."), "probe: " + probeDeath);
            assertTrue(captainDeath.contains("has fallen. The line reforms behind another."), "captain: " + captainDeath);
        }
    }

    private static double x(String entityLine) {
        return Double.parseDouble(entityLine.substring(entityLine.indexOf('(') + 1, entityLine.indexOf(',')));
    }
}
