/*
 * Drives a server through Console text commands over many in-game days and checks how threat, the
 * night director, the General and the learners behave and what they save. Static helpers read
 * console prints with regexes: MOB for living hostile mobs, and the [hud] and [summon] tags. Other
 * helpers tick in steps and clear the field between steps with killAll, and each test chains them.
 * Saved state is read from JSON under world/data only after a "save" command, so that command must
 * come before every saved(...) call that expects fresh data. Several tests close one Console and
 * start another on the same temp world to check that saved state is read back.
 */
package net.belnenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.belnenor.general.Fact;
import net.belnenor.general.Operator;
import net.belnenor.general.Planner;
import net.belnenor.learning.SequenceLearner;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** D1-D10: threat, the night director, the General and learning over days and nights. */
class NightTest {
    /**
     * Steve's UUID as a string: it keys his entries in the saved JSON objects (threat,
     * director_runtime, sovereign, hunt, general, clone), and d9 parses it for
     * SequenceLearner.predict.
     */
    static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";
    /**
     * Matches one line of the "entities" print: group 1 is the id, group 2 the hostile type, and
     * groups 3 to 5 are x, y and z. The negative lookahead drops lines whose hp starts with 0.0/,
     * so dead mobs are never counted or struck. For example, "#12 minecraft:zombie overworld (7.5,
     * 61.0, 0.5) hp 20.0/20.0" gives id 12, x 7.5, y 61.0 and z 0.5. Players and armor stands
     * never match.
     */
    static final Pattern MOB = Pattern.compile("^#(\\d+) minecraft:(zombie|skeleton|creeper|spider|drowned|cave_spider|witch|husk|stray|zombie_horse|skeleton_horse) \\S+ \\((\\S+), (\\S+), (\\S+)\\) hp (?!0\\.0/)");

    /**
     * JUnit gives each test a fresh folder, so saved data never leaks between tests; it does carry
     * over between Consoles within one test.
     */
    @TempDir
    Path dir;

    /** The world sits one folder down, so the mind log (next to the world) stays in this test's folder. */
    Path world() { return dir.resolve("world"); }

    /** Starts a server on the world with these server config lines. */
    Console start(String... config) throws IOException {
        // The server config goes inside the world folder, so every Console started on this world
        // reads the same file.
        Path file = world().resolve("serverconfig/escalation-server.toml");
        Files.createDirectories(file.getParent());
        // With no lines the file is left alone, so a later start() keeps the config an earlier
        // start() wrote (d7's restart still runs at multiplier 3.0).
        if (config.length > 0) Files.writeString(file, String.join("\n", config) + "\n");
        // The caller owns the Console and closes it with try-with-resources; only after the close
        // can a new one be started on the same world.
        return new Console(world());
    }

    /** A player who joins in full netherite with a netherite sword and 64 netherite ingots. */
    static String armed(Console c, String name) {
        // run takes several commands and returns their joined print; the join comes first so that
        // each give reaches a player who is present.
        return c.run("join " + name, "give " + name + " minecraft:netherite_helmet", "give " + name + " minecraft:netherite_chestplate",
                "give " + name + " minecraft:netherite_leggings", "give " + name + " minecraft:netherite_boots",
                "give " + name + " minecraft:netherite_sword", "give " + name + " minecraft:netherite_ingot 64");
    }

    /** The player strikes down every living hostile mob the console lists, but those kept in the pit; returns how many. */
    static int killAll(Console c, String by) {
        // Counts only the mobs actually struck; mobs the pit test spares are not counted.
        int n = 0;
        for (String line : c.run("entities").split("\n")) {
            Matcher m = MOB.matcher(line);
            // The pit exclusion needs all three at once: y below 63, x within 2 of 7.5 and z
            // within 2 of 0.5. The pit zombies at (7, 61, 0) and (7, 61, 1) fall inside, but a
            // zombie at (7.5, 64, 0.5) on the surface is struck.
            if (m.find() && !(Double.parseDouble(m.group(4)) < 63 && Math.abs(Double.parseDouble(m.group(3)) - 7.5) < 2
                    && Math.abs(Double.parseDouble(m.group(5)) - 0.5) < 2)) {
                // The damage is attributed to the named player, so the kill counts as his; at
                // 10000 no armor saves the mob.
                c.run("hurt " + m.group(1) + " 10000 " + by);
                n++;
            }
        }
        return n;
    }

    /**
     * Ticks in steps, the player clearing the field after each step, until a print matches the pattern (the field
     * then left as it is) or the ticks run out.
     */
    static String fight(Console c, String by, int ticks, int step, String pattern) {
        // Every print is kept, including the one that matched, so callers can search the whole
        // fight.
        StringBuilder out = new StringBuilder();
        // The loop ends once t reaches ticks, so an uneven split overshoots: 13500 ticks in
        // 500-tick steps is 27 steps, while 16000 ticks in 1000-tick steps is 16.
        for (int t = 0; t < ticks; t += step) {
            String printed = c.run("tick " + step);
            out.append(printed).append('\n');
            // The break comes before killAll, so whatever was spawned with the matching print is
            // still standing for the caller to inspect; a null pattern never breaks.
            if (pattern != null && Pattern.compile(pattern).matcher(printed).find()) break;
            killAll(c, by);
        }
        return out.toString();
    }

    /**
     * A day from sunrise: 200-tick steps by day and 20-tick steps at night, each step's print handed to the check
     * before the player clears the field; stops early once the text is printed.
     */
    static String day(Console c, String text, Consumer<String> check) {
        StringBuilder out = new StringBuilder();
        // Only the loop's own tick count is tracked, not the world clock, so "from sunrise" holds
        // only if the caller starts at dawn. The text test runs before each step against
        // everything printed so far.
        for (int t = 0, step; t < 24000 && (text == null || !out.toString().contains(text)); t += step) {
            // 12800 ticks by day in 200-tick steps is 64 steps, then 11200 night ticks in 20-tick
            // steps is 560 steps, so a full day takes 624 steps. The finer night steps let checks
            // catch short-lived night prints.
            step = t >= 12800 ? 20 : 200;
            String printed = c.run("tick " + step);
            out.append(printed).append('\n');
            // The check sees each print while the mobs it reports are still alive; this is how
            // waveAround can measure a fresh wave and quietNight can summon before the field is
            // cleared.
            check.accept(printed);
            killAll(c, "Steve");
        }
        return out.toString();
    }

    /** The saved data escalation:name as the last save wrote it (empty before any). */
    JsonObject saved(String name) {
        // Reads the file escalation_<name>.json under the world's data folder, the form the save
        // command writes.
        Path file = world().resolve("data/escalation_" + name + ".json");
        try {
            // A missing file yields an empty object, so has(), size() and toString() checks work
            // before the first save; chained getAsJsonObject calls on a missing key still fail.
            return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Where Steve (the first player) stands: x and z. */
    static double[] steveAt(Console c) {
        // "entities 1" lists the first player; the regex skips the y group and keeps x and z.
        Matcher p = Pattern.compile("minecraft:player \\S+ \\((\\S+), \\S+, (\\S+)\\)").matcher(c.run("entities 1"));
        // Fails the test at once if no player line is printed, rather than returning stale
        // coordinates.
        assertTrue(p.find());
        return new double[] {Double.parseDouble(p.group(1)), Double.parseDouble(p.group(2))};
    }

    /** The threat gauge's number in a print. */
    static int hud(String out) {
        // Only the first [hud] number in the print is read; the failure message carries the whole
        // print.
        Matcher m = Pattern.compile("\\[hud\\] (\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return Integer.parseInt(m.group(1));
    }

    /** The mobs of a night operation just spawned stand 32-47 blocks (by block) around the player; returns how many. */
    static int waveAround(Console c) {
        // Steve's position is read once, so every mob is measured against the same point.
        double[] at = steveAt(c);
        int wave = 0;
        for (String line : c.run("entities").split("\n")) {
            Matcher m = MOB.matcher(line);
            // Only mobs tagged with an operation token count; natural spawns in the same print are
            // skipped.
            if (!m.find() || !line.contains("escalation.operation_token")) continue;
            // The distance is measured in the horizontal plane only; height is ignored.
            double d = Math.hypot(Double.parseDouble(m.group(3)) - at[0], Double.parseDouble(m.group(5)) - at[1]);
            // The bounds allow two blocks either side of the 32-47 band; any mob outside them
            // fails the test, and its distance and line are shown.
            assertTrue(d >= 30 && d <= 49, d + ": " + line);
            wave++;
        }
        return wave;
    }

    /**
     * D3's quiet night, begun (or not, at even odds) with the siege build-up: while it lasts most natural spawns
     * within 64 blocks are refused; without it, spawns behind the player (out of his sight, beyond the spawn
     * bubble) come. Returns whether the saved director state holds a quiet night.
     */
    boolean quietNight(Console c) {
        // Saves first so that the director_runtime file holds this night's state before it is
        // read.
        c.run("save");
        JsonObject player = saved("director_runtime").getAsJsonObject("players").getAsJsonObject(STEVE);
        // A player with no entry, or an entry without quiet_until, counts as not quiet.
        boolean quiet = player != null && player.has("quiet_until");
        double[] at = steveAt(c);
        int refused = 0;
        for (int i = 0; i < 10; i++) {
            // Ten zombies are summoned 45 blocks south of Steve at y 64; they are left standing
            // for the caller's killAll to clear.
            String s = c.run("summon minecraft:zombie " + at[0] + " 64 " + (at[1] - 45));
            if (s.contains("did not spawn")) refused++;
        }
        // Ties the saved state to behaviour in both directions: a quiet night must refuse at least
        // one of the ten, and a night that is not quiet must refuse none.
        assertEquals(quiet, refused > 0, "quiet " + quiet + ", refused " + refused);
        return quiet;
    }

    /**
     * Digs a pit three deep at x 6-8, z -1..1 with two zombies in it, out of reach and sight (killAll spares them).
     * Stirred, they are struck once by Steve: unseen, they hunt him all along.
     */
    static void pit(Console c, boolean stirred) {
        // Clears a 3x3 column, three blocks deep (y 61 to 63), by placing air as Steve.
        for (int x = 6; x <= 8; x++) for (int z = -1; z <= 1; z++) for (int y = 61; y <= 63; y++) c.run("place Steve minecraft:air " + x + " " + y + " " + z);
        // Both zombies stand at y 61 near x 7, z 0.5 and 1.5 once centred, which is inside
        // killAll's exclusion box.
        String summoned = c.run("summon minecraft:zombie 7 61 0 EVENT", "summon minecraft:zombie 7 61 1 EVENT");
        // Each printed summon id gets one point of damage attributed to Steve, enough to provoke
        // the zombie without killing it.
        if (stirred) for (Matcher z = Pattern.compile("\\[summon] #(\\d+)").matcher(summoned); z.find(); ) c.run("hurt " + z.group(1) + " 1 Steve");
    }

    /**
     * The fixed prefix of the demand message, dash included; demand() waits for it and the tribute
     * test parses "worth N iron" after it.
     */
    static final String DEMAND = "An offering barrel stands at your gate. Fill it — iron, gold, diamond — worth";

    /** Dawns, the field cleared after each, until the Diplomat demands tribute; returns the print from the demand on. */
    static String demand(Console c, StringBuilder all) {
        // Up to 120 dawns; the loop does not run if the caller's buffer already holds an earlier
        // demand, as in d10, where all carries the three days' prints.
        for (int i = 0; i < 120 && !all.toString().contains(DEMAND); i++) {
            // The current day index comes from the overworld clock: 30000 ticks gives day 1.
            long day = c.host.server().overworld().getOverworldClockTime() / 24000;
            // Sets the clock to 500 or 100 ticks past the start of that day, alternating with i,
            // then runs 1000 ticks, so each round passes a dawn.
            all.append(c.run("time " + (day * 24000 + (i % 2 == 0 ? 500 : 100)), "tick 1000"));
            killAll(c, "Steve");
        }
        assertTrue(all.toString().contains(DEMAND), all.toString());
        // Returns the print from the first demand on, so later checks cannot match text printed
        // before it.
        return all.substring(all.indexOf(DEMAND));
    }

    /** The demand's deadline passes, then the day's dusk. */
    static String nightfall(Console c) {
        // The day is taken before the 11000 ticks run, so the time set afterwards is that same
        // day's 12000, and the 1100 ticks then carry it into the night.
        long day = c.host.server().overworld().getOverworldClockTime() / 24000;
        return c.run("tick 11000", "time " + (day * 24000 + 12000), "tick 1100");
    }

    /** The id of the entity a summon printed. */
    static String id(String summoned) {
        // Takes the first [summon] id in the print; the assertion fails if the mob did not spawn.
        Matcher m = Pattern.compile("\\[summon\\] #(\\d+)").matcher(summoned);
        assertTrue(m.find(), summoned);
        return m.group(1);
    }

    @Test
    void d1ThreatFollowsGearIsSavedAndSentToTheHud() throws IOException {
        // The gauge value is kept outside the first server so it can be compared after the
        // restart.
        int geared;
        try (Console c = start()) {
            armed(c, "Steve");
            c.run("join Alex");
            // 6000 ticks give the threat time to follow his gear before the gauge is read.
            geared = hud(c.run("tick 6000", "hud"));
            assertTrue(geared >= 3, "HUD " + geared);
            // The save must come before threat is read, or the file may be missing or stale.
            c.run("save");
            JsonObject threat = saved("threat");
            double steve = threat.getAsJsonObject(STEVE).get("level").getAsDouble();
            // Alex's entry is taken as the only key other than Steve's; orElseThrow fails if Alex
            // was not saved.
            double alex = threat.entrySet().stream().filter(e -> !e.getKey().equals(STEVE)).findFirst().orElseThrow()
                    .getValue().getAsJsonObject().get("level").getAsDouble();
            // The gauge shows the rounded saved level.
            assertEquals(geared, Math.round(steve));
            // A player in full netherite must rate more than three times one with nothing.
            assertTrue(steve > 3 * alex, steve + " vs " + alex);
        }
        try (Console c = start()) {
            // A fresh server on the same world, 40 ticks after Steve rejoins, must show the same
            // number, so the level was read back from the save.
            assertEquals(geared, hud(c.run("join Steve", "tick 40", "hud")));
        }
    }

    @Test
    void d2DirectorPlansAtDuskSpawnsWavesAroundThePlayerAndScoresTheNight() throws IOException {
        // A one-element array, so the lambda can write to it.
        int[] wave = {0};
        try (Console c = start("threat_multiplier = 3.0")) {
            armed(c, "Steve");
            c.run("difficulty hard");
            for (int d = 0; d < 5; d++) day(c, null, printed -> {
                // Only the first "scent" print is measured; a measure of 0 leaves the check open
                // for a later one.
                if (wave[0] == 0 && printed.contains("have caught your scent.")) wave[0] = waveAround(c);
            });
        }
        assertTrue(wave[0] >= 3, "wave of " + wave[0]);
        // The pressure banked at full threat is spent under the General's threshold of 40: each morning the
        // owner sets the multiplier by the gauge.
        StringBuilder out = new StringBuilder();
        // Each pass restarts the server twice: once to read the gauge under the current
        // multiplier, then once to play a day under the rescaled one.
        double multiplier = 1.0;
        Boolean[] quiet = {null};
        for (int d = 0; d < 10 && !out.toString().contains("You held."); d++) {
            try (Console c = start("threat_multiplier = " + multiplier)) {
                // Scales the multiplier so the gauge lands near 36.5: a gauge of 73 at 1.0 gives
                // 0.5.
                multiplier *= 36.5 / hud(c.run("join Steve", "tick 40", "hud"));
            }
            try (Console c = start("threat_multiplier = " + multiplier)) {
                out.append(c.run("join Steve")).append(day(c, "You held.", printed -> {
                    // Only the last "night stirs" result is kept; quietNight asserts its own
                    // consistency every time it runs.
                    if (printed.contains("The night stirs.")) quiet[0] = quietNight(c);
                }));
            }
        }
        assertTrue(out.toString().contains("The night stirs. Something is massing beyond the dark"), out.toString());
        // Only requires that a build-up was seen and checked at least once.
        assertTrue(quiet[0] != null);
        assertTrue(out.toString().contains("It begins. Hold the line."), out.toString());
        assertTrue(out.toString().contains("You held. The dark withdraws to lick its wounds"), out.toString());
        // The director's bandit keeps the trials of the nights it scored.
        assertTrue(saved("learning").getAsJsonObject("director:" + STEVE).toString().matches(".*\"trials\":[1-9].*"));
    }

    @Test
    void d3BloodMoonAndSilentNights() throws IOException {
        try (Console c = start("threat_multiplier = 3.0")) {
            for (String name : new String[] {"Steve", "Alex", "Sam"}) armed(c, name);
            c.run("difficulty hard");
            // 72000 ticks in 1000-tick steps is three full days with the field cleared after each
            // step.
            fight(c, "Steve", 72000, 1000, null);
            // A silent night: natural spawns within 128 blocks of the silent player are cancelled.
            int day = 3;
            // Each pass jumps to the current day's 12000 and runs 1100 ticks, then tests whether a
            // summon 100 blocks out is refused.
            boolean silent = false;
            // The for-update runs after the silent pass, so afterwards day is one past the silent
            // night.
            for (; day < 45 && !silent; day++) {
                c.run("time " + (day * 24000 + 12000), "tick 1100");
                silent = c.run("summon minecraft:zombie 100 64 0").contains("did not spawn");
                killAll(c, "Steve");
            }
            assertTrue(silent, "no silent night by day " + day);
            // The blood moon: an omen at a full-moon dawn, waves all night, and its setting at the next dawn.
            String moon = "";
            // The search starts at the next multiple of eight days: with day 6, full starts at 1
            // and the first jump is to 191990, ten ticks before day 8 dawns.
            int full = day / 8 + 1;
            for (; full < day / 8 + 40 && !moon.contains("The sun rises wrong today."); full++) {
                moon = c.run("time " + (full * 8 * 24000 - 10), "tick 110");
                killAll(c, "Steve");
            }
            // The for-update ran once more after the omen was found, so this steps back to the
            // moon's own cycle.
            full--;
            assertTrue(moon.contains("The sun rises wrong today. Tonight the moon will not be white."), moon);
            // All three players move to (200, 64, 200), away from the ground already fought over.
            for (String name : new String[] {"Steve", "Alex", "Sam"}) c.run("tp " + name + " 200 64 200");
            // Jumps to ten ticks before that day's 13000 and runs 110 ticks, so dusk falls inside
            // the run.
            moon = c.run("time " + (full * 8 * 24000 + 12990), "tick 110");
            assertTrue(moon.contains("The blood moon rises. They are ALL coming."), moon);
            // Its waves (outside any night operation) come every minute; the players stand on untouched ground.
            // Steve counts what came each 100 ticks, then clears the field (the night's operation too, which
            // would kill the players and so lower their threat below the waves' 25).
            killAll(c, "Steve");
            int wave = 0;
            // Counts afresh every 100 ticks and stops once a count reaches 2, or after 1200 ticks.
            for (int t = 0; t < 1200 && wave < 2; t += 100) {
                wave = 0;
                for (String line : c.run("tick 100", "entities").split("\n")) {
                    // Counts living hostile mobs without an operation token, so only the blood
                    // moon's own waves count.
                    if (MOB.matcher(line).find() && !line.contains("escalation.operation_token")) wave++;
                }
                killAll(c, "Steve");
            }
            assertTrue(wave >= 2, "blood moon wave of " + wave);
            killAll(c, "Steve");
            // Ten ticks before the next day's dawn, so the 110 ticks cross it.
            moon = c.run("time " + ((full * 8 + 1) * 24000 - 10), "tick 110");
            assertTrue(moon.contains("The red moon sets. The world exhales."), moon);
        }
    }

    @Test
    void d4DreadAroundThePlayerAndAnAnomalyOncePerWorld() throws IOException {
        try (Console c = start("threat_multiplier = 3.0")) {
            // Eight players in full gear raise threat across the world.
            for (String name : new String[] {"Steve", "Alex", "Sam", "Kim", "Ada", "Bo", "Cy", "Di"}) armed(c, name);
            c.run("difficulty hard");
            // The pit zombies are left unstirred, so they stand near Steve, below his line of
            // sight, and killAll spares them.
            pit(c, false);
            fight(c, "Steve", 16000, 1000, null);
            // A zombie near Steve that he cannot see: its sounds and the dread mist around it.
            String sounds = c.run("sounds"), particles = c.run("particles");
            // Both prints are taken straight after the fight, while the pit zombies are still near
            // Steve.
            assertTrue(particles.contains("particle escalation:dread_mist"), particles);
            assertTrue(sounds.contains("entity.zombie.ambient"), sounds);
            // Late in the world (day 20 on), at night, each player's roll may fire one of the four anomalies.
            StringBuilder seen = new StringBuilder(c.run("save"));
            // Up to 600 rounds of 400 ticks; the search ends as soon as one anomaly is saved.
            for (int i = 0; i < 600 && saved("hunt").getAsJsonArray("anomalies").isEmpty(); i++) {
                // Every 20 rounds, or 8000 ticks, the clock returns to day 20 at 14000, so it
                // never runs past 22000, before that night ends.
                if (i % 20 == 0) c.run("time " + (20 * 24000 + 14000));
                seen.append(c.run("tick 400")).append(c.run("entities"));
                killAll(c, "Steve");
                c.run("save");
            }
            // Only the first anomaly is checked, against the prints gathered while searching.
            String anomaly = saved("hunt").getAsJsonArray("anomalies").get(0).getAsString();
            switch (anomaly) {
                case "the_name" -> assertTrue(seen.toString().contains("[action bar] §8§k"), seen.toString());
                case "the_still_one" -> assertTrue(seen.toString().matches("(?s).*minecraft:zombie [^\n]*escalation.anomaly_expiry:.*"));
                case "the_double" -> assertTrue(seen.toString().matches("(?s).*minecraft:armor_stand [^\n]*escalation.anomaly_expiry:.*"));
                // Any name other than the four listed fails here.
                default -> assertEquals("the_turning", anomaly);
            }
        }
    }

    @Test
    void d5ZombiesGatherAtTheGraveOfAFarDeath() throws IOException {
        try (Console c = start("threat_multiplier = 3.0")) {
            armed(c, "Steve");
            // After 6000 ticks Steve is moved 200 blocks east and killed there.
            c.run("difficulty hard", "tick 6000", "tp Steve 200 64 0", "hurt Steve 1000");
            // Forty ticks later the third entity line shows a player at the world spawn, so he has
            // respawned.
            assertTrue(c.run("tick 40", "entities 3").contains("minecraft:player overworld (0.5, 64.0, 0.5)"));
            // Jumps to ten ticks before 13000 and runs 120 ticks, so the first dusk after the
            // death passes.
            c.run("time 12990", "tick 120");
            int gathered = 0;
            for (String line : c.run("entities").split("\n")) {
                Matcher m = MOB.matcher(line);
                // Counts living zombies within 16 blocks, horizontally, of the death spot.
                if (m.find() && line.contains("minecraft:zombie")
                        && Math.hypot(Double.parseDouble(m.group(3)) - 200.5, Double.parseDouble(m.group(5)) - 0.5) <= 16) gathered++;
            }
            assertTrue(gathered >= 2 && gathered <= 3, "zombies at the grave: " + gathered);
        }
    }

    @Test
    void d6IntrusionAtTheBaseAndCounterRaidOnTheWayBack() throws IOException {
        try (Console c = start("threat_multiplier = 3.0")) {
            armed(c, "Steve");
            c.run("difficulty hard");
            // 84000 ticks in 1000-tick steps is three and a half days.
            fight(c, "Steve", 84000, 1000, null);
            // He sleeps at night: his bed is his base. Away past 200 blocks and back inside 150, a squad cuts him off.
            c.run("tp Steve 40 64 40", "place Steve minecraft:red_bed 43 64 40", "place Steve minecraft:oak_door 46 64 40");
            // He clears the field before he lies down; woken by a mob, he clears it and lies down again.
            String bed = c.run("time 85000");
            // Up to five tries; the check passes once the first entity line shows Steve at the
            // bed's lying position.
            for (int i = 0; i < 5 && !bed.contains("(43.5, 64.6, 40.5)"); i++) {
                killAll(c, "Steve");
                bed = c.run("click Steve 43 64 40", "tick 200", "entities 1");
            }
            assertTrue(bed.contains("(43.5, 64.6, 40.5)"), bed);
            // At 300 he is about 257 blocks past the bed at 43, beyond 200; at 180 he is 137 back,
            // inside 150.
            c.run("tp Steve 300 64 40", "tick 100", "tp Steve 180 64 40", "tick 100");
            int raiders = 0;
            for (String line : c.run("entities").split("\n")) {
                Matcher m = MOB.matcher(line);
                // Counts living hostile mobs with x from 120 to 155, the stretch between where he
                // stands and his base.
                if (m.find() && Double.parseDouble(m.group(3)) >= 120 && Double.parseDouble(m.group(3)) <= 155) raiders++;
            }
            assertTrue(raiders >= 2, "raiders " + raiders);
            killAll(c, "Steve");
            // Far away, a scout at his base opens the door; coming home he finds the trace.
            // The scout comes just before the director's next look (every 100 ticks), while it still stands at the base.
            c.run("tp Steve 190 64 140", "tick " + (99 - c.host.server().getTickCount() % 100));
            String scout = "";
            // Summons at the base until a print carries the scout class tag, up to 200 tries; the
            // extra zombies are cleared later.
            for (int i = 0; i < 200 && !scout.contains("escalation.class.scout"); i++) scout = c.run("summon minecraft:zombie 44 64 44");
            String trace = c.run("tick 100", "sounds");
            // The door's open sound is located at its block centre, (46.5, 64.5, 40.5).
            assertTrue(trace.contains("sound minecraft:block.wooden_door.open at 46.5 64.5 40.5"), trace);
            killAll(c, "Steve");
            // After the field is cleared he stands beside the bed and must still hear the door.
            trace = c.run("tp Steve 43 64 41", "tick 100", "sounds");
            assertTrue(trace.contains("sound minecraft:block.wooden_door.open at 46.5 64.5 40.5"), trace);
        }
    }

    @Test
    void d7GeneralPlansOverOperatorsWargamesOffThreadAndIsScoredAndSaved() throws IOException {
        try (Console c = start("threat_multiplier = 3.0")) {
            armed(c, "Steve");
            c.run("difficulty hard");
            // Two zombies held in the pit keep their eyes on the player: the clone learns how he fights.
            pit(c, true);
            // Up to eight days, each saved, until the sovereign file shows the calibration scalar.
            for (int day = 0; day < 8 && !saved("sovereign").toString().contains("\"cal_kill_bias\""); day++) {
                fight(c, "Steve", 24000, 1000, null);
                c.run("save");
            }
            // A wargamed night was committed from the server queue and its prediction scored at dawn by the Court.
            assertTrue(saved("sovereign").getAsJsonObject(STEVE).getAsJsonObject("scalars").has("cal_kill_bias"), saved("sovereign").toString());
            // The next night the General commits a plan (on a silent night he rests: then the night after).
            for (int night = 0; night < 4 && (night == 0 || !saved("general").has(STEVE)); night++) {
                if (night > 0) fight(c, "Steve", 10500, 500, null);
                fight(c, "Steve", 13500, 500, null);
                c.run("save");
            }
        }
        // Mid-night the committed plan's ledger is saved; the next start reads it back and dawn scores it.
        JsonObject plan = saved("general").getAsJsonObject(STEVE);
        assertTrue(plan.getAsJsonArray("executed").size() > 0, plan.toString());
        String goal = plan.get("goal").getAsString(), context = plan.get("context").getAsString();
        // The goal's trial count before dawn scores it; the key path is general_goal:STEVE, then
        // the context, then the goal.
        int trials = saved("learning").getAsJsonObject("general_goal:" + STEVE).getAsJsonObject(context).getAsJsonObject(goal).get("trials").getAsInt();
        // With no config given, the restart keeps the earlier file and so the 3.0 multiplier.
        try (Console c = start()) {
            c.run("join Steve");
            // 11000 ticks in 500-tick steps carry the restored night past dawn.
            fight(c, "Steve", 11000, 500, null);
            c.run("save");
        }
        assertEquals(trials + 1, saved("learning").getAsJsonObject("general_goal:" + STEVE).getAsJsonObject(context).getAsJsonObject(goal).get("trials").getAsInt());
        // An empty general file means the scored plan was removed from it.
        assertEquals(0, saved("general").size());
    }

    @Test
    void d7PlannerKeepsTheCostlierPathThatStaysWithinThePressureBudget() {
        // "loud" reaches INTEL cheaper but at more pressure; only "quiet" leaves room for the strike
        Operator loud = op("loud", 1, 5, EnumSet.noneOf(Fact.class), Fact.INTEL), quiet = op("quiet", 2, 1, EnumSet.noneOf(Fact.class), Fact.INTEL);
        Operator strike = op("strike", 1, 4, EnumSet.of(Fact.INTEL), Fact.STRIKE_DELIVERED);
        // Asks for plans reaching STRIKE_DELIVERED, priced by base cost, with a pressure budget of
        // 6. loud plus strike costs 2 but puts pressure at 9; quiet plus strike costs 3 at
        // pressure 5, within 6, so it is the only plan returned.
        List<Planner.Plan> plans = Planner.plansFor(Fact.STRIKE_DELIVERED, List.of(loud, quiet, strike), null, Operator::baseCost, 6);
        assertEquals(List.of(List.of(quiet, strike)), plans.stream().map(Planner.Plan::steps).toList());
    }

    private static Operator op(String id, double cost, double pressure, EnumSet<Fact> pre, Fact adds) {
        // Builds an operator with the given preconditions, one added fact and a check that always
        // passes; the final argument is null.
        return new Operator(id, cost, pressure, pre, EnumSet.of(adds), ctx -> true, null);
    }

    @Test
    void d8HiveMapRecordsWhatProbesSeeOfTheBase() throws IOException {
        try (Console c = start()) {
            armed(c, "Steve");
            // A walled yard (its wall, five high, hides Steve from the probes even as they jump on the field's
            // chests and pillars: a probe that sees him reports and leaves) with a field of doors, walls, torches,
            // chests, water and farmland outside it.
            for (int a = -16; a <= 16; a++) for (int y = 64; y <= 68; y++) {
                c.run("place Steve minecraft:cobblestone " + a + " " + y + " -16", "place Steve minecraft:cobblestone " + a + " " + y + " 16",
                        "place Steve minecraft:cobblestone -16 " + y + " " + a, "place Steve minecraft:cobblestone 16 " + y + " " + a);
            }
            String[] field = {"oak_door", "cobblestone", "torch", "chest", "water", "farmland", "water", "farmland"};
            int i = 0;
            // Walks every second block from -30 to 30 in x and z, keeping those 19 to 30 blocks
            // from the origin, outside the wall.
            for (int x = -30; x <= 30; x += 2) for (int z = -30; z <= 30; z += 2) {
                double d = Math.hypot(x, z);
                if (d < 19 || d > 30) continue;
                // The block types cycle in order: the first kept block gets oak_door, the ninth
                // gets oak_door again.
                String b = field[i++ % field.length];
                // Water and farmland go one lower, at y 63, the other blocks at y 64.
                int y = b.equals("water") || b.equals("farmland") ? 63 : 64;
                c.run("place Steve minecraft:" + b + " " + x + " " + y + " " + z);
                // Each cobblestone gets a second block above it, a two-high pillar.
                if (b.equals("cobblestone")) c.run("place Steve minecraft:cobblestone " + x + " 65 " + z);
            }
            // Below threat 40 the director's first plan is a probe: two scouts come at the second dusk.
            String probes = c.run("tick 38000", "entities");
            assertTrue(probes.contains("escalation.probe"), probes);
            java.util.Set<String> seen = new java.util.TreeSet<>();
            // Each sweep a probe looks at a few random blocks around it, so the last type may take many nights.
            for (int night = 0; night < 200 && seen.size() < 6; night++) {
                // Each round runs 9000 ticks, then resets the clock to 38000 (night on day 1) and
                // saves, so every round replays the same night.
                c.run("tick 9000", "time 38000", "save");
                // The map may be absent before the first probe reports, so has() guards the read.
                if (saved("hive_map").has(STEVE)) saved("hive_map").getAsJsonArray(STEVE).forEach(o -> seen.add(o.getAsJsonObject().get("type").getAsString()));
            }
            // The saved types go by their own names (door, farm, wall) rather than the block ids;
            // the TreeSet prints them sorted.
            assertEquals("[chest, door, farm, torch, wall, water]", seen.toString());
        }
        try (Console c = start()) {
            java.util.Set<String> kept = new java.util.TreeSet<>();
            // A new server on the same world must show all six types after Steve joins and a save.
            c.run("join Steve", "tick 200", "save");
            saved("hive_map").getAsJsonArray(STEVE).forEach(o -> kept.add(o.getAsJsonObject().get("type").getAsString()));
            assertEquals("[chest, door, farm, torch, wall, water]", kept.toString());
        }
    }

    @Test
    void d9LearningFromEncountersProfilesSequencesTrapsAndRunners() throws IOException {
        try (Console c = start("threat_multiplier = 3.0")) {
            armed(c, "Steve");
            c.run("difficulty hard", "tick 20");
            // Encounter and profile: a zombie hits Steve and he kills it.
            String zombie = id(c.run("summon minecraft:zombie 3 64 0 EVENT"));
            // He strikes standing at the spawn, so his kills fall in its region cell (the hits knock him about).
            c.run("tick 60", "tp Steve 0.5 64 0.5", "hurt " + zombie + " 10000 Steve");
            // Trap memory: three zombies fall to their death near him; later spawns come armed against falls.
            c.run("summon minecraft:zombie 10 120 10 EVENT", "summon minecraft:zombie 12 120 10 EVENT", "summon minecraft:zombie 14 120 10 EVENT");
            // Splitting with limit -1 keeps trailing parts, so three "died (fall)" prints give
            // four parts.
            assertEquals(3, c.run("tick 200").split("died \\(fall\\)", -1).length - 1);
            String later = c.run("summon minecraft:zombie 20 64 20 EVENT", "summon minecraft:zombie 22 64 20 EVENT");
            assertTrue(later.contains("trap_footing 0.6") || later.contains("escalation.latent"), later);
            killAll(c, "Steve");
            // Sequence learner: hurt below 60% by a mob, Steve runs into water; after enough times it is expected.
            pit(c, false);
            // The biter stands in the pit, so killAll spares it through the repeated hurts.
            String biter = id(c.run("summon minecraft:zombie 7 61 -1 EVENT"));
            // A 5x5 pool fills x and z from 8 to 12 at y 64; the teleport to (10, 64, 10) lands in
            // its middle.
            for (int x = 8; x <= 12; x++) for (int z = 8; z <= 12; z++) c.run("place Steve minecraft:water " + x + " 64 " + z);
            c.run("hurt Steve 50 " + biter);
            // Ten rounds, each a hurt by the biter, a move into water, 100 ticks, a move back and
            // 400 ticks, give the learner ten hurt-then-water pairs.
            for (int i = 0; i < 10; i++) c.run("hurt Steve 30 " + biter, "tp Steve 10 64 10", "tick 100", "tp Steve 0 64 0", "tick 400");
            c.run("save");
            JsonObject hunt = saved("hunt").getAsJsonObject("hunts").getAsJsonObject(STEVE);
            assertEquals(3, hunt.getAsJsonObject("traps").get("fall").getAsInt());
            // At least 6 of the ten must register.
            assertTrue(hunt.getAsJsonObject("seq").get("HURT>WATER").getAsDouble() >= 6, hunt.toString());
            assertEquals("WATER", SequenceLearner.predict(c.host.server(), java.util.UUID.fromString(STEVE)));
            JsonObject profile = saved("profiles").getAsJsonObject(STEVE);
            assertTrue(profile.get("melee").getAsDouble() >= 20, profile.toString());
            JsonObject zombies = saved("learning").getAsJsonObject("minecraft:zombie");
            assertTrue(zombies.toString().matches(".*\"trials\":[1-9].*"), zombies.toString());
            assertTrue(saved("threat").getAsJsonObject(STEVE).get("skill_confidence").getAsDouble() > 0);
            // All the kills happened at the spawn, so exactly one region cell is heated.
            assertEquals(1, saved("region_heat").getAsJsonArray("cells").size());
            // Runners: an ambush squad loses heart and falls back, a runner carrying the lesson; Steve cuts it down.
            // (First he dies and comes back whole: a hurt, shaken player draws no strike plans.)
            c.run("hurt Steve 1000", "tick 40");
            String fell = "";
            // (A berserk squad never falls back; the next night's may.)
            for (int t = 0; t < 24000 * 12 && !fell.contains("They fall back into the dark"); t += 100) {
                c.run("tick 100");
                java.util.List<String> squad = new java.util.ArrayList<>();
                for (String line : c.run("entities").split("\n")) {
                    Matcher m = MOB.matcher(line);
                    // Gathers the ids of living hostile mobs that carry an operation token.
                    if (m.find() && line.contains("escalation.operation_token")) squad.add(m.group(1));
                }
                // Strikes are made only on a squad of three or more, one at a time, stopping at
                // the fall-back print.
                for (int i = 0; squad.size() >= 3 && i < squad.size() && !fell.contains("They fall back into the dark"); i++) {
                    fell += c.run("hurt " + squad.get(i) + " 10000 Steve");
                }
                // Once the squad has fallen back the field is not cleared, so the runner survives
                // to be found.
                if (!fell.contains("They fall back into the dark")) killAll(c, "Steve");
            }
            assertTrue(fell.contains("They fall back into the dark — this isn't over."), fell);
            c.run("save");
            JsonObject rumors = saved("rumors");
            assertEquals(1, rumors.size(), rumors.toString());
            // The runner is found by its tag; MOB must also match its line, so it is alive and
            // hostile.
            String runner = c.run("entities").lines().filter(l -> l.contains("escalation.runner")).findFirst().orElseThrow();
            Matcher m = MOB.matcher(runner);
            assertTrue(m.find(), runner);
            // It turns to flee, and he strikes until it falls (a raised shield or a creeper's bluff may stop a blow).
            String struck = "";
            // Up to five one-tick rounds, each ending in a killing blow.
            for (int i = 0; i < 5 && !struck.contains("The runner falls."); i++) struck += c.run("tick 1", "hurt " + m.group(1) + " 10000 Steve");
            assertTrue(struck.contains("The runner falls. What it saw dies with it."), struck);
        }
    }

    @Test
    void d10SovereignModelsThePlayerAndTheCloneLearnsHim() throws IOException {
        try (Console c = start("threat_multiplier = 3.0")) {
            armed(c, "Steve");
            c.run("difficulty hard");
            // The pit's zombies hunt Steve all along: the clone watches him under threat.
            pit(c, true);
            // A tell: a roar 60 blocks off before an ambush. Steve walks toward it: the Sovereign's belief that he
            // reads tells grows.
            Pattern roar = Pattern.compile("sound minecraft:entity.ravager.roar at (\\S+) \\S+ (\\S+)");
            // belief holds the mean before, the count before, the mean after and the change in
            // count; a nonzero change marks the check as done.
            double[] belief = new double[4];
            StringBuilder all = new StringBuilder();
            for (int d = 0; d < 3; d++) all.append(day(c, null, printed -> {
                if (belief[3] != 0) return;
                double[] at = steveAt(c);
                double dx = 0, dz = 0, r = 0;
                // Scans roars until one lies 58 to 62 blocks from Steve.
                for (Matcher tell = roar.matcher(c.run("sounds")); tell.find() && (r < 58 || r > 62); ) {
                    dx = Double.parseDouble(tell.group(1)) - at[0];
                    dz = Double.parseDouble(tell.group(2)) - at[1];
                    r = Math.hypot(dx, dz);
                }
                if (r < 58 || r > 62) return;
                c.run("save");
                JsonObject mind = saved("sovereign").getAsJsonObject(STEVE).getAsJsonObject("scalars");
                // Missing scalars are read as a mean of 0.5 and a count of 0.
                belief[0] = mind.has("b_reads_tells_mean") ? mind.get("b_reads_tells_mean").getAsDouble() : 0.5;
                belief[1] = mind.has("b_reads_tells_n") ? mind.get("b_reads_tells_n").getAsDouble() : 0;
                // Moves Steve 12 blocks along the unit vector toward the roar: a roar 60 blocks
                // due east puts him 12 east. He waits 500 ticks, returns to the spawn and saves.
                c.run("tp Steve " + (at[0] + dx / r * 12) + " 64 " + (at[1] + dz / r * 12), "tick 500", "tp Steve 0.5 64 0.5", "save");
                mind = saved("sovereign").getAsJsonObject(STEVE).getAsJsonObject("scalars");
                belief[2] = mind.get("b_reads_tells_mean").getAsDouble();
                belief[3] = mind.get("b_reads_tells_n").getAsDouble() - belief[1];
            }));
            // Exactly one observation must be added.
            assertEquals(1, belief[3]);
            // The mean must rise unless it already stood at 1.
            assertTrue(belief[2] > belief[0] || belief[0] == 1, belief[0] + " -> " + belief[2]);
            // Pressure banked, a dawn may bring the Diplomat's demand; unanswered by nightfall, a siege.
            String after = demand(c, all);
            // If the demand's print already holds the refusal, it is kept; otherwise nightfall
            // runs the deadline.
            if (!after.contains("So be it.")) after = nightfall(c);
            assertTrue(after.contains("So be it.") && after.contains("It begins. Hold the line."), after);
            c.run("save");
        }
        JsonObject clone = saved("clone").getAsJsonObject(STEVE);
        // The clone must have taken at least 250 samples over the run.
        assertTrue(clone.get("samples").getAsInt() >= 250, clone.toString());
    }

    @Test
    void d10TributePaidInTheBarrelBuysATruceInsteadOfTheSiege() throws IOException {
        int worth;
        try (Console c = start("threat_multiplier = 3.0")) {
            armed(c, "Steve");
            c.run("difficulty hard");
            // The amount owed in iron is read from the demand.
            Matcher demanded = Pattern.compile("worth (\\d+) iron").matcher(demand(c, new StringBuilder()));
            assertTrue(demanded.find());
            worth = Integer.parseInt(demanded.group(1));
            c.run("save");
            // The barrel's position is stored as a packed long under the sovereign marks and
            // unpacked with BlockPos.of.
            BlockPos at = BlockPos.of(saved("sovereign").getAsJsonObject(STEVE).getAsJsonObject("marks").get("barrel_pos").getAsLong());
            String barrel = at.getX() + " " + at.getY() + " " + at.getZ();
            // Two diamonds more than the demand needs, from the slot after the sword, the ingots and the field manual: only
            // what covers the demand is taken.
            c.run("give Steve minecraft:diamond " + (worth / 9 + 2), "select Steve 3", "put Steve " + barrel);
            String after = nightfall(c);
            assertTrue(after.contains("The offering is taken. The night keeps its word — three days.") && !after.contains("It begins. Hold the line."), after);
            String left = c.run("select Steve 4", "put Steve " + barrel);
            // The leftover is 1, or 2 when the demand is a multiple of 9: a demand of 18 takes two
            // of four.
            assertTrue(left.contains("[put] BarrelBlockEntity[" + (worth % 9 == 0 ? 2 : 1) + " minecraft:diamond]"), left);
        }
        // The amount offered is rounded up to whole diamonds: 20 becomes 27.
        String offered = String.valueOf((worth + 8) / 9 * 9);
        // The mind log sits in the test folder's logs, next to the world.
        assertTrue(Files.readString(dir.resolve("logs/escalation-mind.log")).contains("tribute due: demanded " + worth + " offered " + offered + " -> HONORED TRUCE"));
    }
}
