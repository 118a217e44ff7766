/*
 * Wraps an ExampleHost started on a world path, so tests send console lines in batches and read
 * back every printed line as one newline-joined string; close sends stop only when the host
 * reports a server.
 */
package net.belnenor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import example.ExampleHost;

/** Drives the example host the way the console does: one line in, the printed lines out. */
final class Console implements AutoCloseable {
    final ExampleHost host = new ExampleHost();
    final Path world;

    Console(Path world) {
        this.world = world;
        host.start(world);
    }

    /** Runs each line and returns everything they printed, one string per printed line. */
    String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(host.run(line));
        // Joining with newlines lets tests assert on consecutive printed lines with a single
        // contains.
        return String.join("\n", out);
    }

    @Override
    public void close() {
        if (host.server() != null) host.run("stop");
    }
}
