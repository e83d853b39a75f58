/*
 * Gives each thread its own ThreadState, created on that thread's first get.
 */
package app.session;

public final class ThreadLocalBuffers extends ThreadLocal {
    @Override
    public final Object initialValue() {
        return new ThreadState();
    }
}
