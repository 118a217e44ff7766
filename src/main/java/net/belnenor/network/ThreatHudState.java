package net.belnenor.network;

/** Replicated target threat level. */
public final class ThreatHudState {
    /** Negative until a threat level has been received. */
    public static volatile float target = -1f;
    /**
     * Not instantiable. State lives only in the static volatile field.
     */
    private ThreatHudState() {}
}
