/*
 * Reports whether the legacy faction import is still required, already done, or blocked by a newer
 * schema, and records completion by moving the data's migration version forward.
 */
package net.belnenor.strategic;

/**
 * Tracks acknowledgement of the idempotent legacy faction importer.
 */
public final class StrategicMigration {
    public static final int LEGACY_IMPORT_VERSION = 1;

    public enum Status { REQUIRED, CURRENT, SCHEMA_TOO_NEW }

    private StrategicMigration() {
    }

    public static Status status(StrategicData data) {
        if (!data.isWritableSchema()) {
            return Status.SCHEMA_TOO_NEW;
        }
        return data.legacyMigrationVersion() >= LEGACY_IMPORT_VERSION
                ? Status.CURRENT : Status.REQUIRED;
    }

    /**
     * Returns false if the version is already at least 1 or the schema is read-only.
     */
    public static boolean markComplete(StrategicData data) {
        return data.markLegacyMigrated(LEGACY_IMPORT_VERSION);
    }
}
