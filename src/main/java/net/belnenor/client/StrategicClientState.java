/*
 * Keeps the newest strategic snapshot in one static field for client code to read. It starts as,
 * and clear() resets it to, an empty snapshot, so current() never returns null.
 */
package net.belnenor.client;

import java.util.List;

import net.belnenor.network.StrategicSnapshotPayload;

/** Holds the latest strategic snapshot received on the client. */
public final class StrategicClientState {
    private static StrategicSnapshotPayload current = new StrategicSnapshotPayload(
            false, 0L, false, "", "", List.of(), 0);

    private StrategicClientState() {}

    public static StrategicSnapshotPayload current() { return current; }

    public static void receive(StrategicSnapshotPayload snapshot) {
        // A null snapshot is ignored, keeping the previous one.
        if (snapshot != null) current = snapshot;
    }

    public static void clear() {
        current = new StrategicSnapshotPayload(false, 0L, false, "", "", List.of(), 0);
    }
}
