package app.cast.movie;

/**
 * Interface to movie model.
 */
public interface MovieLookup {

    /**
     * Release this instance.
     */
    void release();

    /**
     * Results come back through the callback rather than a return value.
     */
    void fetchDidl(long movieId, DidlCallback cb);

    void fetchMovie(long movieId, MediaInfoListener cb);

}
