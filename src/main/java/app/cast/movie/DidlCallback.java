package app.cast.movie;

/**
 * Receives the DIDL-Lite metadata of a movie.
 */
public interface DidlCallback {
    void onDidlReady(String didl);
}
