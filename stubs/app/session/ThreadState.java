package app.session;

/**
 * Stand-in for the per-thread value that ThreadLocalBuffers creates for each thread. No member of
 * it is read.
 */
public final class ThreadState {
}
