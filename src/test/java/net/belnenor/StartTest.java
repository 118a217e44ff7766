/*
 * Boots the mod inside a Console opened on a fresh world folder and checks what start-up leaves
 * behind: registered blocks, items and particles, the payload version, the client renderer, the
 * server config file, the creative tabs and the war command. Each test opens its own Console in
 * try-with-resources, so it is closed before the next test starts. Scripts go in as lines through
 * run, which returns the text output that the assertions search.
 */
package net.belnenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.belnenor.network.ThreatLevelPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Difficulty;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A1-A4: the mod's start, its server config, creative tabs and commands. */
class StartTest {
    /**
     * JUnit gives each test method a new empty folder, so a config file edited in one test never
     * reaches another.
     */
    @TempDir
    Path world;

    @Test
    void modStartRegistersContentEntityParticlesPayloadsAndClient() {
        try (Console console = new Console(world)) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("escalation", "sovereign_anchor")));
            assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("escalation", "field_manual")));
            assertTrue(BuiltInRegistries.PARTICLE_TYPE.containsKey(Identifier.fromNamespaceAndPath("escalation", "dread_mist")));
            assertEquals("4", NetworkRegistry.version(ThreatLevelPayload.TYPE));
            assertTrue(Minecraft.getInstance().entityRenderers().keySet().stream().anyMatch(t -> t.toString().equals("escalation:colossus")));
            // The expected position shows integer x and z centred on the block: 10 64 10 is
            // reported as (10.5, 64.0, 10.5), and a fresh colossus is at full health.
            String out = console.run("summon escalation:colossus 10 64 10 EVENT", "entities");
            assertTrue(out.contains("[summon] #") && out.contains("escalation:colossus overworld (10.5, 64.0, 10.5) hp 420.0/420.0"), out);
        }
    }

    @Test
    void serverConfigIsWrittenReadBackAndCorrected() throws Exception {
        // Opening and closing a Console is enough to write the default config file that the rest
        // of this test edits.
        new Console(world).close();
        Path file = world.resolve("serverconfig/escalation-server.toml");
        String written = Files.readString(file);
        // Only unindented key = value lines match, so comment lines and section headers are not
        // counted; adding or removing a setting changes the expected 10.
        assertEquals(10, written.lines().filter(l -> l.matches("\\w+ = .*")).count());
        // If a default's text differs from these strings, replace changes nothing, and the failure
        // shows up in the assertions below rather than here.
        Files.writeString(file, written.replace("threat_multiplier = 1.0", "threat_multiplier = 2.5")
                .replace("spawn_bubble = 32.0", "spawn_bubble = 500.0").replace("block_peaceful = true", "block_peaceful = false"));
        try (Console console = new Console(world)) {
            assertEquals(2.5, EscalationConfig.threatMultiplier.getAsDouble());
            // The out-of-range 500.0 is not kept: the value falls back to 32.0 and the next line
            // shows the file rewritten with it, while 2.5 above is accepted as written.
            assertEquals(32.0, EscalationConfig.spawnBubble.getAsDouble());
            assertTrue(Files.readString(file).contains("spawn_bubble = 32.0"));
            // With block_peaceful set to false, the two ticks pass and peaceful difficulty stays.
            console.run("join Steve", "difficulty peaceful", "tick 2");
            assertEquals(Difficulty.PEACEFUL, console.host.server().getWorldData().getDifficulty());
        }
    }

    @Test
    void peacefulIsSetBackToEasyWhileBlocked() {
        try (Console console = new Console(world)) {
            // Under the default config peaceful is blocked, so after the ticks the world is back
            // on easy and the player is told why.
            String out = console.run("join Steve", "difficulty peaceful", "tick 2");
            assertEquals(Difficulty.EASY, console.host.server().getWorldData().getDifficulty());
            assertTrue(out.contains("Peaceful is unavailable"), out);
        }
    }

    @Test
    void creativeTabsHoldTheBlocksTheManualAndTheItems() {
        try (Console console = new Console(world)) {
            String out = console.run("tabs");
            // contains checks the exact comma-separated order, so listing the same entries in
            // another order fails these assertions.
            assertTrue(out.contains("[tab minecraft:functional_blocks] escalation:war_table, escalation:war_standard"), out);
            assertTrue(out.contains("[tab minecraft:tools_and_utilities] escalation:field_manual"), out);
            assertTrue(out.contains("[tab minecraft:ingredients] escalation:doomsayers_eye, escalation:intercepted_cipher, escalation:false_orders, escalation:war_supplies, escalation:sovereign_core"), out);
        }
    }

    @Test
    void warCommandIsRegisteredAndAnswersAPlayer() {
        try (Console console = new Console(world)) {
            // The bare command answers the player in their own prefixed output; an argument that
            // no subcommand accepts ends in the dispatcher's unknown-command text.
            String out = console.run("join Steve", "Steve /war", "Steve /war nonsense");
            assertTrue(out.contains("[Steve] You are not in a coalition."), out);
            assertTrue(out.contains("Unknown or incomplete command"), out);
        }
    }
}
