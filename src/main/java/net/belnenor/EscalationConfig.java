/*
 * Exposes each tunable as a replaceable supplier, so callers read the current value on every call.
 * The lambdas here return fixed defaults until EscalationServerConfig's static initializer swaps
 * every field for a getter on its config entry.
 */
package net.belnenor;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

/** Live config values; the defaults apply until the server config is bound. */
public final class EscalationConfig {
    public static DoubleSupplier threatMultiplier = () -> 1.0;
    public static DoubleSupplier spawnBubble = () -> 32.0;
    public static BooleanSupplier sieges = () -> true;
    public static BooleanSupplier dread = () -> true;
    public static BooleanSupplier graveMarkers = () -> true;
    public static BooleanSupplier chestTheft = () -> true;
    public static BooleanSupplier mobRegen = () -> true;
    public static BooleanSupplier blockPeaceful = () -> true;
    public static BooleanSupplier simulacrum = () -> true;
    public static BooleanSupplier mindLog = () -> true;

    private EscalationConfig() {}
}
