/*
 * Checked IOException subtype with no message or cause, so callers must declare or catch it.
 */
package app.session;

import java.io.IOException;

public final class SessionException extends IOException {
  public SessionException() {}
}
