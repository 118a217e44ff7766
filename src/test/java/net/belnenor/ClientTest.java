/*
 * Drives a scripted Console through player commands and checks the text it prints: the one-time
 * Field Manual gift, the manual's screen navigation and search, the War Table screen and its
 * distance check, the strategic blocks that feed a stronghold's objectives, and the two HUD layers
 * and the client registrations. Each test opens a Console on its JUnit temporary world, feeds it
 * command strings in order and asserts on substrings of the returned output. Closing a Console
 * with try-with-resources and opening a new one on the same directory checks what lasts past a
 * restart.
 */
package net.belnenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belnenor.threat.ThreatManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C1-C8: the field manual, the war table, the strategic blocks, the HUD and the client's registrations. */
class ClientTest {
    /**
     * JUnit gives each test a new empty directory, so no state leaks between tests, but a second
     * Console inside one test sees what the first one left there.
     */
    @TempDir
    Path world;

    @Test
    void fieldManualIsGivenOnceOnFirstLogin() {
        // In the first session the gift comes on first join; a rejoin in the same session must not
        // repeat it, while the coalition hint is shown again on every join.
        try (Console console = new Console(world)) {
            String out = console.run("join Steve", "tick 5", "select Steve 0");
            assertTrue(out.contains("[Steve] Steve has made the advancement [Standard Issue]"), out);
            assertTrue(out.contains("[Steve] You received the Field Manual."), out);
            assertTrue(out.contains("[Steve] You fight alone. Form a coalition with /war coalition create <name> or at a War Table."), out);
            // Slot 0 must hold exactly one manual, so a duplicate gift would change the count.
            assertTrue(out.contains("[select] Steve holds 1 escalation:field_manual"), out);
            out = console.run("leave Steve", "join Steve", "tick 5");
            assertFalse(out.contains("Field Manual"), out);
            assertTrue(out.contains("Form a coalition"), out);
        }
        // A new Console on the same world directory must still remember the gift, so the record
        // has to be stored with the world, not only held in memory.
        try (Console console = new Console(world)) {
            String out = console.run("join Steve", "tick 5");
            assertFalse(out.contains("Field Manual"), out);
        }
    }

    @Test
    void fieldManualOpensItsScreenPagesSearchAndAdvancements() {
        try (Console console = new Console(world)) {
            // "use Steve" uses the held item, which is the manual in slot 0; opening it grants two
            // advancements in the same run.
            String out = console.run("join Steve", "tick 5", "use Steve");
            assertTrue(out.contains("[screen opened] FieldManualScreen"), out);
            assertTrue(out.contains("[Steve] Steve has made the advancement [Escalation]"), out);
            assertTrue(out.contains("[Steve] Steve has made the advancement [Required Reading]"), out);
            // The screen remembers the last page across screens, so the chapter entry sets the start.
            out = console.run("press Getting Started", "press Next", "screen");
            // The dump lists the sidebar chapters and then the page title with its position; the
            // assertions pin 69 pages, so adding or removing a manual page breaks this test and
            // the one below.
            assertTrue(out.contains("  Chapters\n  Getting Started\n  First Steps  Page 2 of 69"), out);
            assertTrue(out.contains("  Threat and the Director\n"), out);
            assertTrue(out.contains("  [Previous]  [Next]  [Contents]  [Done]"), out);
            assertTrue(console.run("press Previous", "screen").contains("  Welcome  Page 1 of 69"));
            // A query with no hits must show the empty state with a count of zero.
            out = console.run("type zzzqqq", "screen");
            assertTrue(out.contains("  No matching pages\n  0 results"), out);
            out = console.run("press Contents", "type coalition", "screen");
            // (?s) lets .* cross newlines; the count must be 1 or more, and some later line must
            // hold a bracketed page id starting with coalition_.
            assertTrue(out.matches("(?s).*  [1-9]\\d* results\n.*\\[coalition_].*"), out);
            out = console.run("press Done", "screen");
            // Done must close the screen and leave no open screen behind.
            assertTrue(out.contains("[screen closed]") && out.contains("[screen] none"), out);
        }
    }

    @Test
    void warTableScreenRunsActionsAndRefusesFromAfar() {
        try (Console console = new Console(world)) {
            // The table at x=3 is within reach of Steve at spawn, so the click opens the screen,
            // which shows the no-coalition state first.
            String out = console.run("join Steve", "tick 5", "place Steve escalation:war_table 3 64 0", "click Steve 3 64 0", "screen");
            assertTrue(out.contains("[screen opened] WarTableScreen"), out);
            // The line breaks in the expected text are the screen's own wrapping, so a change in
            // wording or width moves them.
            assertTrue(out.contains("  Counterwar\n  You are not in a coalition.\n  Create one with /war coalition\n  create <name>."), out);
            assertTrue(out.contains("  [Create coalition]  [Declare stronghold]\n  [Briefing]  [Refresh]\n  [Done]"), out);
            out = console.run("press Create coalition", "screen");
            assertTrue(out.contains("[Steve] Create coalition: Success"), out);
            assertTrue(out.contains("  Steve's Coalition — War Table\n  Campaign phase: HUNT"), out);
            assertTrue(out.contains("  [Declare stronghold]  [Briefing]\n  [Refresh]"), out);
            // The button updates the open screen in place; a new "[screen opened]" line would mean
            // it had been reopened.
            assertFalse(out.contains("[screen opened]"), out);
            // At x=20 Steve is 17 blocks from the table at x=3, past the 8-block limit; the
            // refusal message must appear, and the click returns PASS without opening a screen.
            out = console.run("tp Steve 20 64 0", "press Briefing", "press Done", "click Steve 3 64 0");
            assertTrue(out.contains("[Steve] You must stand within 8 blocks of a war table."), out);
            assertTrue(out.contains("[click] escalation:war_table -> PASS"), out);
            assertFalse(out.contains("[screen opened]"), out);
        }
    }

    @Test
    void warningBellRepairScaffoldAndRallyBanner() {
        try (Console console = new Console(world)) {
            // Coalition, war table and a declared stronghold at spawn are the base for every later
            // step.
            console.run("join Steve", "tick 5", "Steve /war coalition create Iron", "place Steve escalation:war_table 3 64 0",
                    "Steve /war stronghold declare Hillfort");
            // A village bell makes a settlement; a zombie inside it threatens it until it dies.
            String out = console.run("tp Steve 300 64 0", "place Steve minecraft:bell 300 64 2", "place Steve escalation:warning_bell 301 64 1",
                    "summon minecraft:villager 302 64 3", "summon minecraft:villager 303 64 3", "summon minecraft:zombie 340 64 40 EVENT", "tick 200");
            // Group 1 keeps the leading hash, so the id can go straight into the hurt command.
            Matcher zombie = Pattern.compile("\\[summon] (#\\d+) minecraft:zombie").matcher(out);
            assertTrue(zombie.find(), out);
            // The same bell is clicked plainly, while sneaking after the zombie is killed, and
            // while holding war supplies in slot 1; the assertions check only that each message
            // appears somewhere in the output.
            out = console.run("click Steve 301 64 1", "hurt " + zombie.group(1) + " 100", "sneak Steve on", "click Steve 301 64 1",
                    "give Steve escalation:war_supplies 3", "select Steve 1", "click Steve 301 64 1");
            assertTrue(out.contains("[Steve] Campaign phase: HUNT"), out);
            assertTrue(out.contains("[Steve] Liberation: Success"), out);
            // The two villagers summoned by the bell are the ones counted in the evacuation
            // message.
            assertTrue(out.contains("[Steve] Evacuation started: 2 villagers are on their way to your stronghold.\n[Steve] Evacuation: Success"), out);
            // Back in the stronghold: a broken and replaced standard stays disabled until repaired.
            out = console.run("sneak Steve off", "tp Steve 0 64 0", "place Steve escalation:war_standard 6 64 0",
                    "place Steve escalation:ward_lantern 0 64 6", "place Steve escalation:repair_scaffold 4 64 4", "tick 2",
                    "break Steve 6 64 0", "tick 2", "place Steve escalation:war_standard 6 64 0", "tick 2", "click Steve 4 64 4", "Steve /war");
            // Repair must succeed on the standard that was broken and placed again, and /war must
            // then report the objectives figure.
            assertTrue(out.contains("[Steve] Repair: Success"), out);
            assertTrue(out.contains("objectives at 80%"), out);
            // The rally banner with False Orders and no active mission must refuse, while a
            // sneaking click on a warning bell inside the stronghold musters the siege.
            out = console.run("place Steve escalation:rally_banner 8 64 8", "give Steve escalation:false_orders", "select Steve 2",
                    "click Steve 8 64 8", "place Steve escalation:warning_bell 5 64 5", "sneak Steve on", "click Steve 5 64 5");
            assertTrue(out.contains("[Steve] Your coalition has no active False Orders mission."), out);
            assertTrue(out.contains("[Steve] The horde musters against Hillfort. The siege begins in 30 seconds.\n[Steve] Siege: Success"), out);
        }
    }

    @Test
    void strategicBlocksInAStrongholdAreObjectives() {
        // The click at the end opens the War Table screen that the later Refresh presses update.
        try (Console console = new Console(world)) {
            console.run("join Steve", "tick 5", "Steve /war coalition create Iron", "place Steve escalation:war_table 3 64 0",
                    "Steve /war stronghold declare Hillfort", "click Steve 3 64 0");
            // Declaring a stronghold is not enough on its own to offer a siege.
            assertFalse(console.run("screen").contains("[Start siege]"));
            // Two ticks pass after the placements before Refresh reads the state again, and only
            // then is Start siege offered.
            String out = console.run("place Steve escalation:war_standard 6 64 0", "place Steve escalation:ward_lantern 0 64 6", "tick 2",
                    "press Refresh", "screen");
            assertTrue(out.contains("  [Start siege]  [Briefing]"), out);
            // With the standard broken the stronghold goes on alert and the siege button is
            // withdrawn again.
            out = console.run("break Steve 6 64 0", "tick 2", "press Refresh", "screen");
            assertTrue(out.contains("  Stronghold Hillfort: alert ALERT,\n  objectives at 73%"), out);
            assertFalse(out.contains("[Start siege]"), out);
        }
    }

    @Test
    void threatHudShowsTheThreatLevelSent() {
        try (Console console = new Console(world)) {
            // Right after joining, with no ticks, the HUD prints nothing.
            assertFalse(console.run("join Steve", "hud").contains("[hud]"));
            // Diamond gear and 1200 ticks, one minute at 20 ticks a second, give the threat time
            // to rise and reach the HUD.
            String out = console.run("give Steve minecraft:diamond_chestplate", "give Steve minecraft:diamond_sword", "give Steve minecraft:diamond 64",
                    "tick 1200", "hud");
            // The expected figure is read from the server-side ThreatManager for the same player
            // and rounded, so the test follows whatever the formula yields; the HUD must end the
            // output with that whole number.
            long level = Math.round(ThreatManager.threatLevel(console.host.server().getPlayerList().getPlayerByName("Steve")));
            assertTrue(level > 0, out);
            assertTrue(out.endsWith("\n[hud] " + level), out);
        }
    }

    @Test
    void counterwarBadgeWhileCarryingTheDoomsayersEye() {
        try (Console console = new Console(world)) {
            // Being in a coalition does not show the badge by itself.
            String out = console.run("join Steve", "Steve /war coalition create Iron", "tick 40", "hud");
            assertFalse(out.contains("COUNTERWAR"), out);
            // Carrying the Doomsayer's Eye adds the badge and the campaign phase line after 40
            // ticks.
            out = console.run("give Steve escalation:doomsayers_eye", "tick 40", "hud");
            assertTrue(out.contains("[hud] COUNTERWAR\n[hud] Campaign phase: HUNT"), out);
        }
    }

    @Test
    void clientRegistrationsLandAndLogoutClearsTheHud() {
        try (Console console = new Console(world)) {
            // "client" prints what the client side registered; the assertions pin the order of the
            // renderers, and of the HUD layers followed by the payload handlers.
            String out = console.run("client");
            assertTrue(out.contains("[renderer] escalation:colossus -> GeoEntityRenderer\n[renderer] minecraft:skeleton -> SwimmingSkeletonRenderer\n"
                    + "[renderer] minecraft:zombie -> SwimmingZombieRenderer"), out);
            // Only the count of escalation particle providers is pinned, so adding or removing one
            // changes the expected 7.
            assertEquals(7, out.lines().filter(l -> l.startsWith("[particle provider] escalation:")).count(), out);
            assertTrue(out.contains("[hud layer] escalation:threat_hud\n[hud layer] escalation:strategic_hud\n"
                    + "[client payload handler] escalation:open_field_manual\n[client payload handler] escalation:strategic_snapshot"), out);
            out = console.run("join Steve", "Steve /war coalition create Iron", "give Steve escalation:doomsayers_eye", "tick 40", "hud");
            assertTrue(out.contains("[hud] COUNTERWAR"), out);
            // The rejoin runs no ticks, so a badge shown here could only be left over from before
            // the logout.
            out = console.run("leave Steve", "join Steve", "hud");
            assertFalse(out.contains("COUNTERWAR"), out);
        }
    }
}
