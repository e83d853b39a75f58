package app.logging;

/**
 * Stand-in for the Cast SDK's internal logger, which ApplicationSession creates under a tag. The
 * kept code logs nothing through it, so it holds nothing.
 */
public final class Logger {
    public Logger(String tag) {
    }
}
