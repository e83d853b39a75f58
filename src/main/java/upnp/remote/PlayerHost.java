package upnp.remote;

/**
 * The screen that hosts a browser's lists and plays what they choose (ShowController).
 */
public interface PlayerHost {
}
