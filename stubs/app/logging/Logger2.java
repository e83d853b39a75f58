package app.logging;

/**
 * Stand-in for the Cast SDK's internal logger, which ApplicationSession creates under a tag. The
 * kept code logs nothing through it, so it holds only the tag.
 */
public final class Logger2 {
    public final String tag;

    public Logger2(String tag) {
        this.tag = tag;
    }
}
