/*
 * Drives the /war commands end to end through a scripted Console: each test starts a fresh server
 * in a temporary world, feeds it join, place, tick and player command lines, and asserts on the
 * joined printed output. The keep helper builds the shared starting state, a coalition owner with
 * a declared stronghold, which most tests continue from. The id helper pulls an entity number out
 * of an entities listing so a later hurt line can target it. Every test holds its Console in
 * try-with-resources, so the server is stopped even when an assertion fails.
 */
package net.belnenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belnenor.content.ContentKeys;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** B1-B6: the /war commands a player runs, and the strategic saved data they write. */
class CommandsTest {
    /**
     * JUnit gives each test a new empty directory, so worlds, saved data and logs never carry over
     * between tests.
     */
    @TempDir
    Path dir;

    /** The world sits one folder down, so the mind log (next to the world) stays in this test's folder. */
    Console start() {
        // The caller owns the returned console and must close it, which stops the server.
        return new Console(dir.resolve("world"));
    }

    /** Steve owns coalition Iron Pact with stronghold Keep around a war table at 2 64 0. */
    static String keep(Console c) {
        // Order matters: the war table is placed before the declare, because b3 shows a declare
        // without a table in reach fails. The combined output is returned, though most callers
        // ignore it.
        return c.run("join Steve", "Steve /war coalition create Iron Pact",
                "place Steve escalation:war_table 2 64 0", "Steve /war stronghold declare Keep");
    }

    /** The number of the first entity the output lists with this text. */
    static String id(String out, String text) {
        // The id is captured from a '#' and its digits, then anything up to the text on the same
        // line, since [^\n] cannot cross into the next line; Pattern.quote makes quotes and colons
        // literal. For example, "#42 minecraft:zombie ..." with text "minecraft:zombie" gives
        // "42".
        Matcher m = Pattern.compile("#(\\d+) [^\\n]*" + Pattern.quote(text)).matcher(out);
        // The whole transcript is the failure message, so a missed match shows what the server
        // actually printed.
        assertTrue(m.find(), out);
        // The id stays a string because callers splice it straight into a "hurt <id> ..." line.
        return m.group(1);
    }

    /**
     * Outside a coalition, the bare /war and /war briefing both print the same onboarding hint,
     * which is why exactly two equal lines are expected.
     */
    @Test
    void b1BriefingPromptsOnboardingThenReportsTheCampaign() {
        try (Console c = start()) {
            String out = c.run("join Steve", "Steve /war", "Steve /war briefing");
            assertEquals(2, out.lines().filter(l -> l.equals("[Steve] You are not in a coalition. Create one with /war coalition create <name>.")).count(), out);
            keep(c);
            out = c.run("Steve /war briefing");
            // The embedded newlines require the phase, stronghold and theatre lines to come back
            // to back with these exact starting values, so any change to the initial alert or
            // horde logistics breaks this check.
            assertTrue(out.contains("[Steve] Campaign phase: HUNT\n[Steve] Stronghold Keep: alert CALM, objectives at 100%\n"
                    + "[Steve] Theatre minecraft:overworld: front WATCHED; horde logistics 18 provisions, 14 materiel, 8 intelligence, 4 command"), out);
        }
    }

    @Test
    void b2CoalitionInviteAcceptRolesTransferKickAndLeave() {
        try (Console c = start()) {
            // Alex accepts before any invite exists, which gives "Invitation missing"; Bob never
            // joined, so inviting him gives "No player was found".
            String out = c.run("join Steve", "join Alex", "Alex /war coalition accept", "Steve /war coalition create Iron Pact",
                    "Steve /war coalition invite Bob", "Steve /war coalition invite Alex", "Alex /war coalition");
            assertTrue(out.contains("[Alex] coalition accept: Invitation missing"), out);
            assertTrue(out.contains("[Steve] coalition create: Success"), out);
            assertTrue(out.contains("[Steve] No player was found"), out);
            // The coalition id is not known in advance, so it is taken from the \S+ token of the
            // invitation message and reused in the accept and in later assertions.
            Matcher invited = Pattern.compile("\\[Alex] You are invited to coalition Iron Pact. Join with /war coalition accept (\\S+)").matcher(out);
            assertTrue(invited.find(), out);
            String coalition = invited.group(1);
            assertTrue(out.contains("[Alex] You are not in a coalition. Open invitations: Iron Pact [" + coalition + "]"), out);
            // Alex, as a plain member, cannot kick the owner. The owner kicks him out, reinvites
            // him, and he accepts with no id. He is promoted to Officer and demoted back. The
            // owner is refused leave until he transfers ownership, after which he is an Officer
            // and may leave, leaving Alex as sole Owner.
            out = c.run("Alex /war coalition accept " + coalition, "Alex /war coalition",
                    "Alex /war coalition kick Steve", "Steve /war coalition kick Alex", "Alex /war coalition",
                    "Steve /war coalition invite Alex", "Alex /war coalition accept",
                    "Steve /war coalition promote Alex", "Alex /war coalition", "Steve /war coalition demote Alex", "Alex /war coalition",
                    "Steve /war coalition leave", "Steve /war coalition transfer Alex", "Steve /war coalition", "Steve /war coalition leave", "Alex /war coalition");
            assertTrue(out.contains("[Alex] coalition accept: Success"), out);
            assertTrue(out.contains("[Alex] Coalition Iron Pact: role Member, 2 members, id " + coalition), out);
            assertTrue(out.contains("[Alex] coalition kick: Not authorized"), out);
            // The kick result must be followed directly by Alex's status, and his invitation list
            // must read none, so the invitation he accepted earlier was used up.
            assertTrue(out.contains("[Steve] coalition kick: Success\n[Alex] You are not in a coalition. Open invitations: none"), out);
            assertTrue(out.contains("[Alex] Coalition Iron Pact: role Officer, 2 members"), out);
            // Promote and demote both report under the "coalition role" label, so this matches the
            // demote followed by Alex's status.
            assertTrue(out.contains("[Steve] coalition role: Success\n[Alex] Coalition Iron Pact: role Member"), out);
            assertTrue(out.contains("[Steve] coalition leave: Owner cannot leave"), out);
            assertTrue(out.contains("[Steve] coalition transfer: Success"), out);
            assertTrue(out.contains("[Steve] Coalition Iron Pact: role Officer, 2 members"), out);
            assertTrue(out.contains("[Steve] coalition leave: Success"), out);
            assertTrue(out.contains("[Alex] Coalition Iron Pact: role Owner, 1 members, id " + coalition), out);
        }
    }

    @Test
    void b3StrongholdNeedsAWarTableAndItsCoreObjectivesForASiege() {
        try (Console c = start()) {
            // The first declare comes before the war table is placed, so it must fail, and the
            // second must succeed.
            String out = c.run("join Steve", "Steve /war coalition create Iron Pact", "Steve /war stronghold declare Keep",
                    "place Steve escalation:war_table 2 64 0", "Steve /war stronghold declare Keep", "Steve /war stronghold siege");
            assertTrue(out.contains("[Steve] stronghold declare: No war table in reach"), out);
            assertTrue(out.contains("[Steve] Stronghold Keep declared.\n[Steve] stronghold declare: Success"), out);
            // With only the war table, a siege is refused; the war standard and ward lantern
            // placed next make it valid.
            assertTrue(out.contains("[Steve] stronghold siege: Invalid stronghold"), out);
            out = c.run("place Steve escalation:war_standard 4 64 0", "place Steve escalation:ward_lantern 0 64 4", "tick 1",
                    "Steve /war stronghold siege", "Steve /war");
            // A granted siege opens in PREPARING with a 30 second warning, as the later /war
            // status confirms.
            assertTrue(out.contains("[Steve] The horde musters against Keep. The siege begins in 30 seconds.\n[Steve] stronghold siege: Success"), out);
            assertTrue(out.contains("[Steve] Siege phase: PREPARING"), out);
        }
    }

    @Test
    void b4CounterwarMissionIsAcceptedWonAndClaimedByItsScout() {
        try (Console c = start()) {
            keep(c);
            // Outside a coalition Alex finds no mission. The claim after 20 ticks comes before any
            // accepted mission, so it is Not found. The last two accepts must print Success then
            // Invalid phase back to back, so a second accept of a running mission is refused.
            String out = c.run("join Alex", "Alex /war counterwar accept", "Steve /war coalition invite Alex", "Alex /war coalition accept",
                    "Alex /war counterwar accept", "tick 20", "Alex /war counterwar claim", "Alex /war counterwar accept", "Alex /war counterwar accept");
            assertTrue(out.contains("[Alex] counterwar accept: Not found\n[Steve] coalition invite: Success"), out);
            assertTrue(out.contains("[Alex] counterwar claim: Not found"), out);
            assertTrue(out.contains("[Alex] counterwar accept: Success\n[Alex] counterwar accept: Invalid phase"), out);
            // The day's mission kind follows the coalition's random id: the courier or the scouting.
            if (out.contains("[Alex] Counterwar mission offered: intercept the horde courier at its convoy.")) {
                // The ticks let the courier appear; id finds the named courier in the listing, and
                // a 100 damage hit from Alex kills it.
                out = c.run("tick 20", "entities");
                out = c.run("hurt " + id(out, "\"Horde Courier\"") + " 100 Alex");
                assertTrue(out.contains("[Alex] The horde courier has been intercepted."), out);
            } else {
                assertTrue(out.contains("[Alex] Counterwar mission offered: scout the theatre."), out);
                // Alex goes 322 blocks out along x; after 100 ticks his status shows half
                // progress, and the further 120 ticks are needed before the claim below can
                // succeed.
                out = c.run("tp Alex 322 64 0", "tick 100", "Alex /war", "tick 120");
                assertTrue(out.contains("[Alex] Counterwar mission RECON_FRONT: 50% complete"), out);
            }
            // Steve never accepted a mission, so his claim is Not found; Alex's second claim is
            // Not found because the reward is paid once.
            out = c.run("Steve /war counterwar claim", "Alex /war counterwar claim", "Alex /war counterwar claim");
            assertTrue(out.contains("[Steve] counterwar claim: Not found"), out);
            assertTrue(out.contains("[Alex] Counterwar reward claimed.\n[Alex] counterwar claim: Success\n[Alex] counterwar claim: Not found"), out);
            // The inventory is read from the live server, not from printed output, to prove the
            // reward item was really delivered.
            var inventory = c.host.server().getPlayerList().getPlayerByName("Alex").getInventory();
            boolean trophy = false;
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                // Either trophy counts, because the mission kind, and so its reward, varies
                // between runs.
                trophy |= stack.is(ContentKeys.item(ContentKeys.INTERCEPTED_CIPHER)) || stack.is(ContentKeys.item(ContentKeys.DOOMSAYERS_EYE));
            }
            assertTrue(trophy);
        }
    }

    @Test
    void b5SettlementIsLiberatedWhenClearAndEvacuatedToTheStronghold() {
        try (Console c = start()) {
            keep(c);
            // The first liberate comes before any villager exists and must be Not found. The
            // second, with a zombie 26 blocks from the bell, must be Invalid state. Alex heads
            // coalition Other with no stronghold, so his evacuate has no destination.
            String out = c.run("join Alex", "Alex /war coalition create Other", "place Steve minecraft:bell 80 64 0",
                    "tp Steve 80 64 2", "tp Alex 80 64 2", "Steve /war settlement liberate",
                    "summon minecraft:villager 82 64 3", "summon minecraft:villager 78 64 3", "tick 190", "summon minecraft:zombie 80 64 30", "tick 10",
                    "Steve /war settlement liberate", "Alex /war settlement evacuate");
            assertTrue(out.contains("[Steve] settlement liberate: Not found"), out);
            assertTrue(out.contains("[Steve] settlement liberate: Invalid state"), out);
            assertTrue(out.contains("[Alex] settlement evacuate: Invalid destination"), out);
            // Killing the zombie clears the settlement, so liberate then succeeds. Evacuate sends
            // both villagers, and after 20 ticks the listing must show each with the refugee tag
            // and the starred escort goal.
            out = c.run("hurt " + id(out, "minecraft:zombie") + " 100 Steve", "Steve /war settlement liberate", "Steve /war settlement evacuate", "tick 20", "entities");
            assertTrue(out.contains("[Steve] Settlement has been liberated.\n[Steve] settlement liberate: Success"), out);
            assertTrue(out.contains("[Steve] Evacuation started: 2 villagers are on their way to your stronghold.\n[Steve] settlement evacuate: Success"), out);
            assertEquals(2, out.lines().filter(l -> l.contains("minecraft:villager") && l.contains("escalation.refugee,") && l.contains("*RefugeeEscortGoal")).count(), out);
        }
    }

    @Test
    void b6EndingsWaitForTheFinalVictoryAndItsCommanders() {
        try (Console c = start()) {
            keep(c);
            // Alex is in no coalition, so he is Not authorized. Steve's sever, bind and challenge
            // each come before any final victory, so all three are refused, hence the count of
            // three.
            String out = c.run("join Alex", "Alex /war ending bind", "Steve /war ending sever", "Steve /war ending bind", "Steve /war ending challenge");
            assertTrue(out.contains("[Alex] campaign ending: Not authorized"), out);
            assertEquals(3, out.lines().filter(l -> l.equals("[Steve] campaign ending: Invalid state")).count(), out);
        }
    }
}
