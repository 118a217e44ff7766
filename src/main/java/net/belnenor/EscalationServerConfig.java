/*
 * Builds the server ModConfigSpec with ten entries. In the same static initializer, it points each
 * EscalationConfig supplier at its entry's get method, so gameplay code sees reloaded values
 * without touching the spec. The binding runs when this class initializes, which happens when the
 * mod constructor reads SPEC for registerConfig. Until then, the defaults in EscalationConfig
 * apply.
 */
package net.belnenor;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Server tunables, bound to the live values in EscalationConfig. */
public final class EscalationServerConfig {
    public static final ModConfigSpec SPEC;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.comment("Escalation tuning. All values apply live on config reload.");
        // Ranged entries carry bounds. For example, threat_multiplier is limited to 0.1 through
        // 3.0 with a default of 1.0.
        var threatMultiplier = b.comment("Master threat multiplier on top of vanilla difficulty (Easy .6/Normal 1/Hard 1.3).")
                .defineInRange("threat_multiplier", 1.0, 0.1, 3.0);
        var spawnBubble = b.comment("No hostile spawns within this many blocks of a player (once scaling is active).")
                .defineInRange("spawn_bubble", 32.0, 16.0, 64.0);
        var sieges = b.comment("Enable telegraphed siege nights.").define("sieges", true);
        var dread = b.comment("Enable the dread layer: whispers, torchlight eyes, rare lunge scares.").define("dread", true);
        var graveMarkers = b.comment("Mobs may gather where you died.").define("grave_markers", true);
        var chestTheft = b.comment("Siege raiders may steal one stack from a nearby chest (recoverable by killing the thief).").define("chest_theft", true);
        var mobRegen = b.comment("Monsters slowly regenerate out of combat at higher threat.").define("mob_regen", true);
        var blockPeaceful = b.comment("Prevent switching to Peaceful difficulty.").define("block_peaceful", true);
        var simulacrum = b.comment("Enable clone-based wargaming of Director plans.").define("simulacrum", true);
        var mindLog = b.comment("Write the decision flight recorder to logs/escalation-mind.log.").define("mind_log", true);
        SPEC = b.build();
        // Each method reference captures its entry object, so later reloads show through the same
        // supplier with no rebinding.
        EscalationConfig.threatMultiplier = threatMultiplier::get;
        EscalationConfig.spawnBubble = spawnBubble::get;
        EscalationConfig.sieges = sieges::get;
        EscalationConfig.dread = dread::get;
        EscalationConfig.graveMarkers = graveMarkers::get;
        EscalationConfig.chestTheft = chestTheft::get;
        EscalationConfig.mobRegen = mobRegen::get;
        EscalationConfig.blockPeaceful = blockPeaceful::get;
        EscalationConfig.simulacrum = simulacrum::get;
        EscalationConfig.mindLog = mindLog::get;
    }

    private EscalationServerConfig() {
    }
}
