/*
 * Holds the mod's identifiers and shared logger, and derives a build marker from the version
 * recorded for this class's package.
 */
package net.belnenor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {
    public static final String MOD_ID = "escalation";
    public static final String MOD_NAME = "Escalation";
    public static final String BUILD_MARKER = resolveBuildMarker();
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    private static String resolveBuildMarker() {
        String version = Constants.class.getPackage().getImplementationVersion();
        // A missing or blank Implementation-Version yields "dev", so the marker is never null or
        // empty.
        return version == null || version.isBlank() ? "dev" : version;
    }
}
