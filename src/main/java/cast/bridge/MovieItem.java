package cast.bridge;

/**
 * kind is "Movie" from the three-argument constructor and "RemoteMovies" from the five-argument
 * one; isMovie depends on that.
 */
public final class MovieItem {
    public final String kind;
    public final long id;
    public final String title;
    public final String uri;

    public MovieItem(String title, long id, String uri) {
        this.title = title;
        this.id = id;
        this.kind = "Movie";
        this.uri = uri;
    }

    public MovieItem(String title, long id, String uri, String uuid, String server) {
        this.title = title;
        this.id = id;
        this.kind = "RemoteMovies";
        this.uri = uri;
    }

    public boolean isMovie()
    {
        return kind.equals("Movie");
    }
}
