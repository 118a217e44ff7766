/*
 * Exercises each strategic-campaign feature in a fresh temporary world through the Console,
 * issuing game and player commands as text and asserting on what is printed. Shared helpers set up
 * Steve's stronghold, advance time until a line appears, strike entities by text, lose a siege,
 * and find and raze horde sites by the wither spawn sound each one plays. The helpers are static
 * so CampaignArcTest can reuse them. Most tests start from keep() and read state back from /war
 * briefing; f5 also reads StrategicData from the running server.
 */
package net.belnenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrategicSite;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** F1-F8, F10: the strategic campaign over several days, driven from the console. */
class CampaignTest {
    /**
     * Each test method gets a new empty folder, so worlds never carry over between tests.
     */
    @TempDir
    Path dir;

    /** The world sits one folder down, so the mind log (next to the world) stays in this test's folder. */
    Console start() {
        // Every call reopens the same world folder, which f1 relies on to check what survives a
        // restart.
        return new Console(dir.resolve("world"));
    }

    /** Steve's coalition Iron holds Keep: war table 130 64 128, standard 132 64 128, ward 134 64 128. */
    static String keep(Console c) {
        // The final tick 2 lets the placements and the declaration take effect. The returned text
        // includes the setup's own messages, such as the front level f4 checks.
        return c.run("join Steve", "tp Steve 128 64 128", "Steve /war coalition create Iron",
                "place Steve escalation:war_table 130 64 128", "Steve /war stronghold declare Keep",
                "place Steve escalation:war_standard 132 64 128", "place Steve escalation:ward_lantern 134 64 128", "tick 2");
    }

    /** Ticks 20 at a time until a printed line matches; everything printed meanwhile. */
    static String until(Console c, String regex, int maxTicks) {
        StringBuilder out = new StringBuilder();
        Pattern pattern = Pattern.compile(regex);
        // Only the latest 20-tick chunk is searched, so a match is found at most 19 ticks late; a
        // maxTicks of 200 allows ten chunks.
        for (int t = 0; t < maxTicks; t += 20) {
            String printed = c.run("tick 20");
            out.append(printed).append('\n');
            if (pattern.matcher(printed).find()) return out.toString();
        }
        // fail always throws; its generic return type only lets this line compile as a return.
        return fail("nothing matched " + regex + " in " + maxTicks + " ticks:\n" + out);
    }

    /** Steve hits every listed entity (not a player) whose line holds the text with 1000 damage. */
    static String kill(Console c, String text) {
        StringBuilder out = new StringBuilder();
        for (String line : c.run("entities").split("\n")) {
            // Entity lines read "#id type ...", so the second word is the type, and players, Steve
            // included, are skipped.
            if (line.startsWith("#") && line.contains(text) && !line.split(" ")[1].equals("minecraft:player")) {
                // The id, such as #7, is the text up to the first space.
                out.append(c.run("hurt " + line.substring(0, line.indexOf(' ')) + " 1000 Steve")).append('\n');
            }
        }
        return out.toString();
    }

    /** A siege is started and the ward broken: the lost siege turns the campaign to WAR. */
    static String loseSiege(Console c, String ward) {
        // Forty ticks falls inside the 30-second preparing phase, so the ward is broken before any
        // wave. The fall is then awaited for up to 200 ticks.
        return c.run("Steve /war stronghold siege", "tick 40", "break Steve " + ward) + until(c, "has fallen", 200);
    }

    /** Where the horde raised its sites, in order: "x y z" of each wither's cry heard since last asked. */
    static List<String> sites(Console c) {
        List<String> at = new ArrayList<>();
        // y is matched as a whole number followed by .5, and x and z are floored. A cry at 140.5
        // 70.5 -12.5 gives "140 70 -13".
        Matcher m = Pattern.compile("entity\\.wither\\.spawn at (\\S+) (\\d+)\\.5 (\\S+)").matcher(c.run("sounds"));
        while (m.find()) {
            at.add((int) Math.floor(Double.parseDouble(m.group(1))) + " " + m.group(2) + " " + (int) Math.floor(Double.parseDouble(m.group(3))));
        }
        return at;
    }

    /** A spot two blocks east of a site, to stand on. */
    static String near(String site) {
        String[] p = site.split(" ");
        // Only x changes: "140 70 -13" becomes "142 70 -13".
        return (Integer.parseInt(p[0]) + 2) + " " + p[1] + " " + p[2];
    }

    /** Steve walks up to the site and breaks its marker block. */
    static String raze(Console c, String site, String dimension) {
        // Standing close for 100 ticks is what gets the site discovered before its marker is
        // broken, as f5 checks.
        return c.run("tp Steve " + near(site) + " " + dimension, "tick 100", "break Steve " + site, "tick 2");
    }

    /** The first horde logistics number (provisions) in a briefing. */
    static int provisions(String briefing) {
        // Only the first match is read, so when several theatres are listed this is the first
        // theatre's stock.
        Matcher m = Pattern.compile("horde logistics (\\d+) provisions").matcher(briefing);
        assertTrue(m.find(), briefing);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void f1StrategicAndWarfrontDataSurviveAStopAndANewStart() {
        String before;
        try (Console c = start()) {
            keep(c);
            // A trip to the Nether makes it a known theatre before the stop; Steve then spends 40
            // ticks back in the Overworld.
            c.run("tp Steve 0 64 0 the_nether", "tick 5", "tp Steve 128 64 128 overworld", "tick 40");
            before = c.run("Steve /war briefing", "Steve /war coalition");
            assertTrue(before.contains("[Steve] Stronghold Keep: alert CALM, objectives at 100%")
                    && before.contains("front CONTESTED") && before.contains("[Steve] Coalition Iron: role Owner, 1 members"), before);
        }
        // Closing the console must have written both save files in the world's data folder.
        assertTrue(Files.exists(dir.resolve("world/data/escalation_strategic_war.json")));
        assertTrue(Files.exists(dir.resolve("world/data/escalation_warfront.json")));
        try (Console c = start()) {
            c.run("join Steve", "tick 1");
            // After the reload, the briefing and the coalition must print exactly the same text as
            // before.
            assertEquals(before, c.run("Steve /war briefing", "Steve /war coalition"));
            String nether = c.run("tp Steve 0 64 0 the_nether", "tick 5", "Steve /war briefing");
            // The Nether theatre found before the stop is still listed after it, with 18
            // provisions, the amount a new theatre has in f3.
            assertTrue(nether.contains("Theatre minecraft:the_nether: front UNKNOWN; horde logistics 18 provisions"), nether);
        }
    }

    @Test
    void f2ObjectiveSiegeGoesThroughItsPhasesWithWavesAndABossBarToAWin() {
        try (Console c = start()) {
            keep(c);
            // Asked right away, the briefing shows the siege still preparing.
            String out = c.run("Steve /war stronghold siege", "Steve /war briefing");
            assertTrue(out.contains("[Steve] The horde musters against Keep. The siege begins in 30 seconds.")
                    && out.contains("[Steve] Siege phase: PREPARING"), out);
            // Three waves of growing size, 4, 7 and then 11 attackers, each with its own
            // announcement, boss bar text and phase.
            String[] waves = {"probes your defences with 4 attackers", "7 attackers move to breach your objectives",
                    "the final assault, 11 attackers strong"};
            String[] bars = {"Siege 1/3: §eProbe §8• §c4 remain", "Siege 2/3: §eBreach §8• §c7 remain", "Siege 3/3: §eFinal Assault §8• §c11 remain"};
            String[] phases = {"PROBING", "BREACHING", "ASSAULTING"};
            for (int i = 0; i < 3; i++) {
                // Each wave gets up to 2600 ticks to be announced; the first of these waits also
                // covers the 30-second preparation.
                until(c, waves[i], 2600);
                out = c.run("hud", "Steve /war briefing");
                assertTrue(out.contains("[boss bar] §6" + bars[i]) && out.contains("[Steve] Siege phase: " + phases[i]), out);
                // During the breach wave the bar is polled every 20 ticks, for up to 600, until it
                // no longer shows full objectives.
                if (i == 1) {
                    // The breach wave goes for the objectives: their share on the bar drops.
                    for (int t = 0; t < 600 && c.run("hud").contains("§b100% objectives"); t += 20) c.run("tick 20");
                    assertFalse(c.run("hud").contains("§b100% objectives"));
                }
                // Killing every siege-tagged mob ends the wave; after the third wave, out carries
                // the broken-siege message.
                out = kill(c, "escalation.strategic_siege:");
            }
            assertTrue(out.contains("[Steve] Keep held. The siege is broken."), out);
            out = c.run("tick 100", "hud", "Steve /war briefing");
            assertTrue(out.contains("[Steve] Steve has made the advancement [Hold the Line]") && !out.contains("[boss bar]")
                    && out.contains("[Steve] Campaign phase: WAR") && !out.contains("Siege phase"), out);
        }
    }

    @Test
    void f3TheatresAreDiscoveredTheHordeSpendsOnSiegesAndProducesAtDawn() {
        try (Console c = start()) {
            keep(c);
            // A new stronghold's theatre starts with 18 provisions; starting a siege reserves 16
            // at once, leaving 2.
            assertEquals(18, provisions(c.run("Steve /war briefing")));
            // The siege's cost is reserved at once, and given back when it is lost before its first wave.
            assertEquals(2, provisions(c.run("Steve /war stronghold siege", "Steve /war briefing")));
            // Breaking the ward at tick 40 loses the siege before its first wave.
            c.run("tick 40", "break Steve 134 64 128");
            until(c, "has fallen", 200);
            String out = c.run("tp Steve 0 64 0 the_nether", "tick 5", "Steve /war briefing");
            assertTrue(out.contains("[Steve] Entered theatre: minecraft:the_nether")
                    && out.contains("[Steve] Theatre minecraft:the_nether: front UNKNOWN; horde logistics 18 provisions, 14 materiel, 8 intelligence, 4 command"), out);
            out = c.run("tp Steve 128 64 128 overworld", "tick 400");
            assertTrue(out.contains("[Steve] Steve has made the advancement [Second Theatre]"), out);
            // Four sites rise in the 400 ticks after the lost siege.
            assertEquals(4, sites(c).size());
            // Provisions are back at 18, so the 16 that were reserved were returned.
            assertEquals(18, provisions(c.run("Steve /war briefing")));
            until(c, "Dawn debrief", 24000);
            out = c.run("Steve /war briefing");
            // Production at dawn must lift provisions above 30.
            assertTrue(provisions(out) > 30, out);
        }
    }

    @Test
    void f4WarfrontInfluenceSecuresACellThatDecaysDaily() {
        try (Console c = start()) {
            // The setup's own output already shows WATCHED; one briefing later the front is
            // CONTESTED.
            assertTrue(keep(c).contains("front WATCHED"));
            assertTrue(c.run("Steve /war briefing").contains("front CONTESTED"));
            // Standard, ward and three rally banners raise the cell to 71 coalition influence.
            c.run("place Steve escalation:rally_banner 128 64 132", "place Steve escalation:rally_banner 128 64 134",
                    "place Steve escalation:rally_banner 128 64 136", "tick 2");
            // The briefing is asked before the 200 ticks, so out holds both the SECURED front and
            // the advancement granted meanwhile.
            String out = c.run("Steve /war briefing", "tick 200");
            assertTrue(out.contains("[Steve] Theatre minecraft:overworld: front SECURED")
                    && out.contains("[Steve] Steve has made the advancement [Secured]"), out);
            // One full day of 24000 ticks of decay brings the cell back to CONTESTED.
            out = c.run("tick 24000", "Steve /war briefing");
            assertTrue(out.contains("[Steve] Theatre minecraft:overworld: front CONTESTED"), out);
        }
    }

    @Test
    void f5HordeSitesAreDiscoveredAndDestroyed() {
        try (Console c = start()) {
            keep(c);
            loseSiege(c, "134 64 128");
            // Waiting 400 ticks after the lost siege makes the horde raise its four sites.
            c.run("tick 400");
            List<String> sites = sites(c);
            assertEquals(4, sites.size());
            String[] names = {"war camp", "war camp", "relay", "depot"};
            // Site state is read directly from the server's strategic data, not from console
            // output.
            StrategicData data = StrategicData.get(c.host.server());
            for (int i = 0; i < 4; i++) {
                String site = sites.get(i);
                c.run("tp Steve " + near(site), "tick 100");
                // toShortString gives "x, y, z"; dropping the commas yields the "x y z" form that
                // sites() returns.
                StrategicSite state = data.siteSnapshot().values().stream()
                        .filter(s -> s.position().blockPos().toShortString().replace(",", "").equals(site)).findFirst().orElseThrow();
                assertTrue(state.discovered() && state.active(), state.toString());
                String out = c.run("break Steve " + site, "tick 2");
                assertTrue(out.contains("[Steve] A horde " + names[i] + " has been destroyed."), out);
            }
            // With all four sites razed, the campaign is still in WAR.
            assertTrue(c.run("Steve /war briefing").contains("[Steve] Campaign phase: WAR"));
        }
    }

    @Test
    void f6SettlementIsEvaluatedLiberatedAndEvacuatedToTheStronghold() {
        try (Console c = start()) {
            keep(c);
            // The zombie stands by the bell: one dispersing by day, up to 40 blocks, stays inside the settlement.
            String out = c.run("place Steve minecraft:bell 212 64 212", "summon minecraft:villager 198 64 198 COMMAND",
                    "summon minecraft:villager 202 64 196 COMMAND", "tp Steve 200 64 196", "tick 200",
                    "Steve /war settlement liberate", "summon minecraft:zombie 222 64 212 COMMAND", "tick 200");
            // Liberation asked for before the zombie exists is refused as an invalid state.
            assertTrue(out.contains("[Steve] settlement liberate: Invalid state"), out);
            Matcher zombie = Pattern.compile("\\[summon] (#\\d+) minecraft:zombie").matcher(out);
            assertTrue(zombie.find(), out);
            // Once Steve has killed the zombie, liberation succeeds and both villagers start for
            // the stronghold.
            out = c.run("hurt " + zombie.group(1) + " 1000 Steve", "Steve /war settlement liberate", "Steve /war settlement evacuate");
            assertTrue(out.contains("[Steve] Settlement has been liberated.")
                    && out.contains("[Steve] Evacuation started: 2 villagers are on their way to your stronghold."), out);
            out = c.run("entities");
            // Both villagers carry the escort goal and the refugee tag in the entity listing.
            assertEquals(2, out.lines().filter(l -> l.contains("minecraft:villager") && l.contains("RefugeeEscortGoal")
                    && l.contains("escalation.refugee")).count(), out);
            // Each refugee's tags drop when it reaches the anchor; where it stands then is where it arrived.
            Map<String, Double> arrived = new HashMap<>();
            StringBuilder log = new StringBuilder();
            // The groups are the entity id, x, z, and the rest of the line, where tags and goals
            // appear.
            Pattern villager = Pattern.compile("(#\\d+) minecraft:villager overworld \\((\\S+), \\S+, (\\S+)\\)([^\\n]*)");
            // Looked at every 5 ticks, so a refugee that strolls off once it arrived has gone at most a block or two.
            for (int t = 0; t < 2400 && arrived.size() < 2; t += 5) {
                // Villagers are checked every 5 ticks for up to 2400 ticks, stopping once both
                // have arrived.
                String printed = c.run("tick 5", "entities");
                log.append(printed);
                Matcher at = villager.matcher(printed);
                while (at.find()) {
                    // The first listing without the refugee tag records the distance from 130.5,
                    // 128.5, the centre of the war table block. putIfAbsent keeps that first
                    // reading.
                    if (!at.group(4).contains("escalation.refugee")) arrived.putIfAbsent(at.group(1),
                            Math.hypot(Double.parseDouble(at.group(2)) - 130.5, Double.parseDouble(at.group(3)) - 128.5));
                }
            }
            assertEquals(2, arrived.size(), arrived.toString());
            // Both villagers must have stopped within 8 blocks of the table.
            assertTrue(arrived.values().stream().allMatch(d -> d <= 8.0), arrived.toString());
            assertTrue(log.toString().contains("[Steve] Steve has made the advancement [Liberator]"));
        }
    }

    @Test
    void f7CounterwarMissionsAreOfferedAcceptedProgressedAndClaimed() {
        try (Console c = start()) {
            keep(c);
            loseSiege(c, "134 64 128");
            c.run("tick 400");
            List<String> sites = sites(c);
            // Sites come back in the order f5 names them: war camp, war camp, relay, depot.
            String relay = sites.get(2);
            String depot = sites.get(3);
            // Walking by the relay and the depot lets the coalition know them as targets.
            for (String site : List.of(relay, depot)) c.run("tp Steve " + near(site), "tick 100");
            // False orders go into slot 1 and that slot is selected, ready for planting at the
            // relay.
            c.run("tp Steve 128 64 128", "give Steve escalation:false_orders 8", "select Steve 1");
            Set<String> done = new HashSet<>();
            StringBuilder all = new StringBuilder();
            Pattern offered = Pattern.compile("Counterwar mission offered: ([a-z ]+)");
            for (int day = 0; day < 40 && done.size() < 4; day++) {
                // Each wait allows a little over one 24000-tick day for the next offer.
                Matcher m = offered.matcher(until(c, offered.pattern(), 24100));
                String kind = m.find() ? m.group(1) : fail("no offer");
                // Kinds are keyed by their first word, and an offer for a kind already done is
                // skipped without being accepted.
                if (!done.add(kind.split(" ")[0])) continue;
                String out = c.run("Steve /war counterwar accept");
                assertTrue(out.contains("[Steve] counterwar accept: Success"), kind + "\n" + out);
                if (kind.startsWith("intercept")) {
                    out = c.run("tick 40") + kill(c, "Horde Courier");
                    assertTrue(out.contains("[Steve] The horde courier has been intercepted."), out);
                } else if (kind.startsWith("sabotage")) {
                    out = raze(c, depot, "overworld");
                    assertTrue(out.contains("[Steve] A horde depot has been destroyed."), out);
                } else if (kind.startsWith("plant")) {
                    out = c.run("tp Steve " + near(relay), "click Steve " + relay);
                    assertTrue(out.contains("[Steve] False orders: Success"), out);
                } else {
                    // The scouting point lies 320 blocks from the stronghold in a direction that turns daily: try each.
                    for (String point : List.of("450 64 128", "130 64 448", "-190 64 128", "130 64 -192")) {
                        c.run("tp Steve " + point, "tick 220");
                    }
                }
                // Each reward is claimed back at the stronghold.
                out = c.run("tp Steve 128 64 128", "Steve /war counterwar claim");
                assertTrue(out.contains("[Steve] Counterwar reward claimed.") && out.contains("[Steve] counterwar claim: Success"), kind + "\n" + out);
                // The 100 ticks after each claim are collected, so advancements granted for the
                // missions show up in all.
                all.append(c.run("tick 100"));
            }
            assertEquals(Set.of("intercept", "sabotage", "plant", "scout"), done);
            assertTrue(all.toString().contains("[Dead Letters]") && all.toString().contains("[Starve the Horde]"), all.toString());
        }
    }

    @Test
    void f8DawnBringsDebriefOfferReportsAndAScheduledSiege() {
        try (Console c = start()) {
            // The first dawn comes right after setup: the debrief has nothing to report yet, and a
            // mission is offered.
            String out = keep(c) + c.run("tick 20");
            assertTrue(out.contains("[Steve] Dawn debrief.\n[Steve] No counterwar operation to report.\n[Steve] Counterwar mission offered: "), out);
            // The scheduled siege gets up to three days plus 40 ticks to muster.
            out = until(c, "The horde musters against Keep", 3 * 24000 + 40);
            assertTrue(out.contains("[Steve] Dawn debrief: counterwar report.") && out.contains(": the mission lapsed."), out);
            // That stretch must hold as many dawn debriefs as mission offers.
            assertEquals(out.lines().filter(l -> l.startsWith("[Steve] Dawn debrief")).count(),
                    out.lines().filter(l -> l.startsWith("[Steve] Counterwar mission offered")).count(), out);
        }
    }

    @Test
    void f10AdvancementsGoToEveryCoalitionMember() {
        try (Console c = start()) {
            // Alex joins and stands near the site before Keep is declared, and is then invited
            // into Iron. The 120 ticks let the advancements arrive for both players.
            String out = c.run("join Alex", "tp Alex 126 64 128") + keep(c)
                    + c.run("Steve /war coalition invite Alex", "Alex /war coalition accept", "tick 120");
            for (String player : List.of("Steve", "Alex")) {
                for (String title : List.of("Escalation", "First Light", "Hold This Ground")) {
                    assertTrue(out.contains("[" + player + "] " + player + " has made the advancement [" + title + "]"), out);
                }
            }
            // Only Alex enters the Nether, yet both coalition members get Second Theatre.
            out = c.run("tp Alex 0 64 0 the_nether", "tick 120");
            assertTrue(out.contains("[Steve] Steve has made the advancement [Second Theatre]")
                    && out.contains("[Alex] Alex has made the advancement [Second Theatre]"), out);
        }
    }
}
