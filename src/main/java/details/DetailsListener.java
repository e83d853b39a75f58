package details;

/**
 * Receives a movie's details from MovieInfoFetcher, on the fetcher's worker thread.
 */
public interface DetailsListener {
    void onDetailsLoaded(DetailsData data);
}
