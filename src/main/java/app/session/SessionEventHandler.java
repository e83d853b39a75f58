package app.session;

public abstract class SessionEventHandler {
  public static final ThreadLocalBuffers defaultHandler = new ThreadLocalBuffers();

  public abstract void handle(SessionEvent event);
}
