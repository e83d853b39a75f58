/*
 * Plain mutable record of one analytics session's identifiers and counters; each new instance
 * starts at version 1 with the start time captured when the class was first initialized.
 */
package app.session;

import app.logging.Logger;

public final class ApplicationSession {
  public static final Logger LOGGER = new Logger("ApplicationAnalyticsSession");
  public static long START_TIME_MS = System.currentTimeMillis();

  public String previousSessionId;
  public String sessionId;

  public String firebaseInstallationId;

  public long startTimeMs;

  public int version;

  public int sessionIndex;

  public int eventCount;

  public String sdkVersion;

  public ApplicationSession() {
    this.startTimeMs = START_TIME_MS;
    this.version = 1;
  }
}
