package castcontrol;

/**
 * Told, once a renderer has been checked, to play on it.
 */
public interface ResultCallback {
    void playOnRemote(String udn, String friendlyName, boolean canSeek, String didl);
}
