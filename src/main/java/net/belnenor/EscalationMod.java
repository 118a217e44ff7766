package net.belnenor;

import net.belnenor.platform.Services;
import net.belnenor.simulacrum.Wargamer;

/** Shared initializer. */
public final class EscalationMod {
    private EscalationMod() {
    }

    /**
     * Runs from the EscalationNeoForge constructor. The build banner is logged before
     * Wargamer.install runs.
     */
    public static void init() {
        Constants.LOG.info("=== ESCALATION {} initializing (platform: {}) ===", Constants.BUILD_MARKER, Services.PLATFORM.getPlatformName());
        Wargamer.install();
        // Entity registration and attributes are NeoForge-only (see EscalationNeoForge).
    }
}
