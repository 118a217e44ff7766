/*
 * Plays the whole campaign through the Console against a real world folder. It first generates the
 * world and config and raises the threat multiplier. It then drives Steve through the hunt, the
 * war in the Nether and the reckoning until an ending can be chosen. The finished world is copied
 * once per ending, so each ending is picked from identical saved state and checked for its
 * message, its advancement and the refusal of a second choice. Every outcome is read from printed
 * console output.
 */
package net.belnenor;

import static net.belnenor.CampaignTest.kill;
import static net.belnenor.CampaignTest.raze;
import static net.belnenor.CampaignTest.sites;
import static net.belnenor.CampaignTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** F9: the campaign arc HUNT -> WAR -> RECKONING, the final boss and the three endings. */
class CampaignArcTest {
    @TempDir
    Path dir;

    @Test
    void f9CampaignArcRunsFromHuntThroughWarToReckoningTheFinalBossAndEachEnding() throws IOException {
        Path world = dir.resolve("world");
        // Opening and closing once creates the world and writes its server config, which must
        // exist before it can be edited.
        new Console(world).close();
        Path config = world.resolve("serverconfig/escalation-server.toml");
        // This is a plain text replacement, so it only works while the config holds exactly the
        // default line threat_multiplier = 1.0.
        Files.writeString(config, Files.readString(config).replace("threat_multiplier = 1.0", "threat_multiplier = 3.0"));
        try (Console c = new Console(world)) {
            // HUNT: a well-armed leader without a stronghold is hunted. He waits out the nights on a
            // pillar (no ambush reaches him there) until the night demands a tribute (a roll at each
            // dawn); he refuses, comes down to face the siege that answers, cutting down what comes
            // (each death would lower his threat, and a low threat sends no warlord), and slays the
            // warlord leading it, striking until it falls (a creeper warlord may bluff the first blow).
            c.run("join Steve", "Steve /war coalition create Iron", "difficulty hard",
                    "give Steve minecraft:netherite_helmet", "give Steve minecraft:netherite_chestplate",
                    "give Steve minecraft:netherite_leggings", "give Steve minecraft:netherite_boots",
                    "give Steve minecraft:netherite_sword", "give Steve minecraft:netherite_block 64",
                    "place Steve minecraft:stone 0 99 0", "tp Steve 0.5 100 0.5");
            boolean slain = false;
            // There are 120 chunks of 200 ticks in one 24000-tick day, so the bound is 90 days;
            // the loop stops as soon as a warlord dies.
            for (int chunk = 0; chunk < 90 * 120 && !slain; chunk++) {
                // Unless a refusal is printed, Steve stays on the pillar and time simply passes.
                if (!c.run("tick 200").contains("[Steve] §4So be it.")) continue;
                c.run("tp Steve 0.5 64 0.5");
                // Steve gets up to 8000 ticks on the ground, checked every 20.
                for (int t = 0; t < 8000 && !slain; t += 20) {
                    boolean walks = c.run("tick 20").contains("walks with them");
                    // Until a warlord is reported walking with the attackers, everything carrying
                    // the classification tag is cut down.
                    if (!walks) kill(c, "escalation.classification_v2");
                    // Up to five hits, one tick apart; the loop leaves as soon as the fall is
                    // announced.
                    for (int i = 0; walks && i < 5 && !slain; i++) {
                        slain = kill(c, "Warlord").contains("[Steve] A warlord has fallen.");
                        c.run("tick 1");
                    }
                }
                // Steve returns to the pillar whether or not the warlord fell, to wait for the
                // next demand.
                c.run("tp Steve 0.5 100 0.5");
            }
            assertTrue(slain, "no warlord in 90 days");
            // The dawn debrief must arrive within one more day.
            until(c, "Dawn debrief", 24000);

            // WAR: the stronghold is declared in the Nether, a fresh theatre, and its first siege lost.
            String out = c.run("sounds", "tp Steve 0.5 64 0.5 the_nether", "tick 5", "place Steve escalation:war_table 2 64 0",
                    "Steve /war stronghold declare Keep", "place Steve escalation:war_standard 4 64 0",
                    "place Steve escalation:ward_lantern 6 64 0", "tick 2");
            out += CampaignTest.loseSiege(c, "6 64 0") + c.run("Steve /war briefing");
            assertTrue(out.contains("[Steve] Campaign phase: WAR"), out);
            // A settlement in the Overworld is freed. The zombie that threatens it stands by the bell (one
            // dispersing by day, up to 40 blocks, stays inside the settlement's 64-block bounds).
            out = c.run("tp Steve 300 64 296 overworld", "place Steve minecraft:bell 300 64 300",
                    "summon minecraft:villager 298 64 298 COMMAND", "summon minecraft:zombie 310 64 300 COMMAND", "tick 200");
            // Captures the zombie's entity id, such as #12, for the hurt command.
            Matcher zombie = Pattern.compile("\\[summon] (#\\d+) minecraft:zombie").matcher(out);
            assertTrue(zombie.find(), out);
            out = c.run("hurt " + zombie.group(1) + " 1000 Steve", "Steve /war settlement liberate");
            assertTrue(out.contains("[Steve] Settlement has been liberated."), out);
            // The horde's war camps and relay around the stronghold fall.
            c.run("tp Steve 0.5 64 0.5 the_nether", "tick 400");
            // The sounds were asked for on entering the Nether, which discarded older ones, so
            // only cries raised since then are returned. They come back in the order they were
            // raised: two war camps, then the relay.
            List<String> war = sites(c);
            String[] names = {"war camp", "war camp", "relay"};
            for (int i = 0; i < 3; i++) {
                out = raze(c, war.get(i), "the_nether");
                assertTrue(out.contains("[Steve] A horde " + names[i] + " has been destroyed."), war + "\n" + out);
            }
            out = c.run("tick 100", "Steve /war briefing");
            assertTrue(out.contains("[Steve] Steve has made the advancement [The Reckoning]")
                    && out.contains("[Steve] Campaign phase: RECKONING"), out);

            // RECKONING: three sovereign anchors rise and fall; the final boss comes and is slain.
            c.run("tick 400");
            // The sites heard since, minus any position already seen among the war sites, must be
            // exactly three anchors.
            List<String> anchors = sites(c).stream().filter(s -> !war.contains(s)).toList();
            assertEquals(3, anchors.size(), anchors.toString());
            for (String anchor : anchors) {
                out = raze(c, anchor, "the_nether");
                assertTrue(out.contains("[Steve] A sovereign anchor has been destroyed."), out);
            }
            // out holds only the last raze, so the boss arrival is announced when the third anchor
            // falls.
            assertTrue(out.contains("[Steve] The final boss arrives at Keep."), out);
            // Steve returns to Keep, and every entity tagged escalation.final_reckoning: is hit.
            out = c.run("tp Steve 0.5 64 0.5 the_nether") + kill(c, "escalation.final_reckoning:") + c.run("Steve /war briefing");
            assertTrue(out.contains("[Steve] You claimed the Sovereign Core.")
                    && out.contains("[Steve] The final boss has fallen. Choose an ending at the War Table or with /war ending.")
                    && out.contains("[Steve] Campaign phase: ENDING_CHOICE"), out);
        }

        // Each ending, chosen on its own copy of the world.
        Map<String, String> endings = Map.of("sever", "Ending chosen: Sever. [Severed]",
                "bind", "Ending chosen: Bind. [Bound]", "challenge", "Ending chosen: Challenge. [Challenger]");
        // Map.of gives no fixed order, which does not matter because each ending runs on its own
        // copy.
        for (var ending : endings.entrySet()) {
            Path copy = dir.resolve(ending.getKey());
            copy(world, copy);
            try (Console c = new Console(copy)) {
                // The closing /war ending sever checks that a second choice is refused once an
                // ending is resolved.
                String out = c.run("join Steve", "Steve /war ending " + ending.getKey(), "tick 100", "Steve /war briefing",
                        "Steve /war ending sever");
                // Splitting on " [" turns "Ending chosen: Sever. [Severed]" into "Ending chosen:
                // Sever." and "Severed]". The trailing bracket then matches the end of the
                // advancement name.
                String[] expected = ending.getValue().split(" \\[");
                assertTrue(out.contains("[Steve] " + expected[0]) && out.contains("[Steve] campaign ending: Success")
                        && out.contains("Steve has made the advancement [" + expected[1])
                        && out.contains("[Steve] Campaign phase: COMPLETE")
                        && out.contains("[Steve] campaign ending: Already resolved"), out);
            }
        }
    }

    /**
     * Files.walk lists a folder before its contents, so each directory is created (Files.copy
     * makes an empty one) before files are copied into it. The root maps to the target itself,
     * which must not exist yet.
     */
    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            files.forEach(file -> {
                try {
                    Files.copy(file, to.resolve(from.relativize(file).toString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
