package app.session;

/**
 * Stand-in for the event type that SessionEventHandler.handle takes. No member of it is read.
 */
public interface SessionEvent {
}
