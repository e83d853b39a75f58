/*
 * One movie list row. kind is "Movie" for local files and "RemoteMovies" for server items; it sets
 * the download button state in the adapter and the lookup mode in the menu listener.
 */
package cast.bridge;

public final class MovieItem {
    public final String kind;
    public final long id;
    public final String title;
    public final String imageUri;

    public MovieItem(String title, long id, String imageUri) {
        this.title = title;
        this.id = id;
        this.kind = "Movie";
        this.imageUri = imageUri;
    }

    public MovieItem(String title, long id, String imageUri, String uuid, String server) {
        this.title = title;
        this.id = id;
        this.kind = "RemoteMovies";
        this.imageUri = imageUri;
    }

    public boolean isMovie()
    {
        return kind.equals("Movie");
    }
}
