package app.dalratec.data;

/**
 * Takes one runnable for the foreground and one as background fallback.
 */
public interface ThreadSwitcher {
	void runWithFallback(Runnable foreground, Runnable background);
}
