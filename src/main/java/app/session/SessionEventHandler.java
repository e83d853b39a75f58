package app.session;

/**
 * Base for session event handlers; every subclass shares one static buffer set.
 */
public abstract class SessionEventHandler {
  public static final ThreadLocalBuffers threadBuffers = new ThreadLocalBuffers();

  public abstract void handle(SessionEvent event);
}
