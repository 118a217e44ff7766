package net.belnenor.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.belnenor.Constants;
import net.belnenor.EscalationConfig;
import net.minecraft.server.MinecraftServer;

/**
 * A plain-text stream of the system's DECISIONS — what it saw, what it committed to, what
 * happened next.
 *
 * <p>Enable via the {@code mindLog} config key, writes {@code logs/escalation-mind.log}
 * (previous session rotated to .log.old). Cheap when off.
 */
public final class MindLog {

  private static PrintWriter out;
  /**
   * Once set, every later log call is a no-op until close() resets it.
   */
  private static boolean failed;

  private MindLog() {}

  /** Flush and close the stream. */
  public static synchronized void close() {
    if (out != null) {
      out.flush();
      out.close();
      out = null;
    }
    failed = false; // a later server/world reopens a fresh log
  }

  public static synchronized void log(MinecraftServer server, String system, String message) {
    // The config is read on every call, and the file is opened lazily on the first line that is
    // actually logged.
    if (failed || !EscalationConfig.mindLog.getAsBoolean()) return;
    try {
      if (out == null) open(server);
      long time = server.overworld().getOverworldClockTime();
      // The day and tick-within-day come from the clock at 24000 ticks per day, so time 50000
      // prints as [d002 02000]. The system name is left-justified in 9 columns.
      out.printf("[d%03d %05d] [%-9s] %s%n", time / 24000L, time % 24000L, system, message);
      out.flush(); // crash/kill should still leave the final line of post-mortem
    } catch (Exception e) {
      failed = true; // a broken disk should not take the system down with it
      Constants.LOG.warn("MindLog disabled: {}", e.toString());
    }
  }

  private static void open(MinecraftServer server) throws IOException {
    Path dir = server.getServerDirectory().resolve("logs");
    Files.createDirectories(dir);
    Path file = dir.resolve("escalation-mind.log");
    // Only one previous session is kept; an older .log.old is replaced.
    if (Files.exists(file)) {
      // Rotate, don't overwrite — the previous session is exactly what a post-mortem wants.
      Files.move(file, dir.resolve("escalation-mind.log.old"), StandardCopyOption.REPLACE_EXISTING);
    }
    out = new PrintWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8));
    out.println("=== ESCALATION MIND LOG \u2014 session start ===");
    out.println("=== one line per decision: what the stack did and why ===");
    Constants.LOG.info("Escalation mind log: {}", file.toAbsolutePath());
  }
}
