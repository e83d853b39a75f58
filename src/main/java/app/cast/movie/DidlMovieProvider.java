/*
 * Builds Cast MediaInfo objects and DIDL-Lite XML item documents for movies stored in the local
 * database. queryMovies joins MovieView with Movie while holding the database write lock, checks
 * that each row's local source can be opened, and skips rows whose source cannot be opened. The
 * MediaInfo custom data it produces carries the file name, the local URI and the imdbid. fetchDidl
 * and fetchMovie run that query for one id and pass the first result to a callback synchronously,
 * and do not call it when nothing matches. buildDidl turns a MediaInfo into XML and delegates the
 * item-specific parts to an ItemDescriptor.
 */
package app.cast.movie;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dalratec.data.DalratecDatabase;
import app.media.DidlWriter;
import app.media.MediaUtils;
import app.media.UriSourceFile;

import org.json.JSONException;
import org.json.JSONObject;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.ptc.R;

/**
 * Concrete movie lookup, that fetches movie data from the local database.
 */
public final class DidlMovieProvider implements MovieLookup {

    /**
     * Nothing to release.
     */
    @Override public void release() {
    }

    /**
     * Runs the same single-id query as fetchMovie. Results are ordered by ViewDate descending, so
     * when the join yields several view rows the most recent one is used. The callback receives
     * null if buildDidl hits an IOException.
     */
    @Override public void fetchDidl(long movieId, final DidlCallback cb) {
        final List<MediaInfo> movies = queryMovies(" t2._id = ?", new String[] { String.valueOf(movieId) });
        if (!movies.isEmpty()) {
            // A MovieItemDescriptor derives the item ids from movieId and, in onPrepare, maps the
            // file name to the local content.
            cb.onDidlReady(buildDidl(movies.get(0), new MovieItemDescriptor(movieId)));
        }
    }
    /**
     * cb is called only when a movie is found.
     */
    @Override public void fetchMovie(long movieId, final MediaInfoListener cb) {
        // The id is bound as a selection argument rather than concatenated into the WHERE clause.
        final List<MediaInfo> movies = queryMovies(" t2._id = ?", new String[] { String.valueOf(movieId) });
        if (!movies.isEmpty()) {
            cb.onMediaInfo(movies.get(0));
        }
    }

    /**
     * Supplies the item-specific parts of a DIDL-Lite item: extra attributes,
     * the duration, the resource URL, and any preparation needed before the item is served.
     */
    public interface ItemDescriptor {
        /**
         * Called right after the item tag opens, so attributes added here land on the item
         * element.
         */
        void writeExtras(DidlWriter out);

        /**
         * Supplies the value of the res element's duration attribute.
         */
        String getDuration(MediaInfo movie);

        /**
         * Supplies the text of the res element, which is the URL a renderer fetches.
         */
        String getContentId(MediaInfo movie);

        /**
         * buildDidl calls this only when the movie has custom data, after the title, description,
         * actor and album-art elements are written.
         */
        void onPrepare(MediaInfo movie);
     }

    /**
     * Descriptor for database movies: ids come from movieId, the duration from the MediaInfo
     * stream duration and the URL from its content id.
     */
    public static final class MovieItemDescriptor implements ItemDescriptor {
        public MovieItemDescriptor(long movieId) {
            this.movieId = movieId;
        }
        @Override
        public final void writeExtras(DidlWriter out) {
            out.addAttribute("id", "videodb://castalot/movies/" + String.valueOf(movieId));
            out.addAttribute("parentID", "videodb://castalot/movies/" );
        }
        @Override
        public final String getDuration(MediaInfo movie) {
            // The long stream duration is narrowed to int before formatting. createMediaInfo
            // stores the Runtime column value there.
            return MediaUtils.formatElapsed((int)movie.getStreamDuration());
        }
        @Override
        public final String getContentId(MediaInfo movie) {
            return movie.getContentId();
        }
        @Override
        public final void onPrepare(MediaInfo movie) {
            // Custom data built by queryMovies holds fileName and localContent.
            JSONObject json = movie.getCustomData();
            if (json != null) {
                String fileName = json.optString("fileName");
                Uri local = Uri.parse(json.optString("localContent"));
                CastApplication app = CastApplication.instance;
                // Registers "/" + fileName with the local server, so the path in the URL that
                // queryMovies built can be served from the local URI.
                app.addServerMapping("/" + fileName, new UriSourceFile(local, app));
            }
       }
        public final long movieId;
    }
    /**
     * Descriptor with a caller-supplied URL and duration. It adds no item attributes and prepares
     * nothing.
     */
    public static final class FixedItemDescriptor implements ItemDescriptor {
        public FixedItemDescriptor(String uri, int duration) {
            this.contentId = uri;
            this.duration = duration;
        }
        @Override
        public final void writeExtras(DidlWriter out) {
        }
        @Override
        public final String getDuration(MediaInfo movie) {
            return MediaUtils.formatElapsed(duration);
        }
        @Override
        public final String getContentId(MediaInfo movie) {
            return contentId;
        }
        @Override
        public final void onPrepare(MediaInfo movie) {
        }
        public final String contentId;
        public final int duration;
    }
    /**
     * Writes one upnp:actor element per actor linked to imdbid through ActorMovies, and writes
     * nothing when there are no rows. The read lock is taken before the try so the finally only
     * releases a lock that is held. The cursor is closed even when writing throws.
     */
    public static void writeActors(DidlWriter out, String imdbid) throws IOException {
        DalratecDatabase database = DalratecDatabase.getInstance(CastApplication.instance);
        database.readLock().lock();
        Cursor actors = null;
        try {
            actors = database.getReadableDatabase().query("ActorMovies AS t1 JOIN Actors AS t2 ON  t1.actorId = t2.actorId",
                    new String[]{"t2.actor"},
                    "t1.imdbmovieId = ?", new String[]{imdbid}, null, null, null);
            final int actcol = actors.getColumnIndex("actor");

            for (actors.moveToFirst(); !actors.isAfterLast(); actors.moveToNext()) {
                out.writeElement("upnp:actor", actors.getString(actcol));
            }
        } finally {
            if (actors != null) {
                actors.close();
            }
            database.readLock().unlock();
        }
    }
    /**
     * Writes through a PrintWriter into a byte buffer and returns the text, or null if any step
     * throws IOException. The namespace attributes are added after startDocument and before the
     * item tag opens.
     */
    public static String buildDidl(MediaInfo movie, ItemDescriptor descriptor) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(baos);
        DidlWriter out = new DidlWriter(writer);


        try {
            out.startDocument();
            out.addAttribute("xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
            out.addAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
            out.addAttribute("xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
            out.addAttribute("xmlns:dlna", "urn:schemas-dlna-org:metadata-1-0/");
            out.startTag("item");
            descriptor.writeExtras(out);

            final JSONObject customData = movie.getCustomData();
            // Runs for every movie, even one without custom data, and takes the database write
            // lock before any metadata is read.
            persistMetadata(movie);

            MediaMetadata meta = movie.getMetadata();
            if (customData != null) {
                // The title falls back in order: the custom "title" value, then the metadata
                // title, then the localized unknown-title string.
                String title = customData.optString("title", null);
                if (title == null) {
                    title = meta.getString(MediaMetadata.KEY_TITLE);
                }
                if (title == null) {
                    title = CastApplication.instance.getString(R.string.unknownTitle);
                }
                final String subTitle = meta.getString(MediaMetadata.KEY_SUBTITLE);
                out.writeElement("dc:title", title);
                if (subTitle != null) {
                    out.writeElement("dc:description", subTitle);
                }
                String imdbid = customData.optString("imdbid");
                // Actor lookup is keyed by the imdbid that queryMovies stored, and an empty value
                // matches whatever rows have an empty id.
                if (imdbid != null) {
                    writeActors(out, imdbid);
                }
                final List<WebImage> images = meta.getImages();
                // Only the first image in the metadata becomes albumArtURI.
                if (!images.isEmpty()) {
                    final String albumArt = images.get(0).getUrl().toString();
                    out.writeElement("upnp:albumArtURI", albumArt);
                }
                // Preparation happens last within the custom-data branch, after all descriptive
                // elements are written.
                descriptor.onPrepare(movie);
            }
            // The res element is written even for movies without custom data.
            out.startTag("res");
            out.addAttribute("duration", descriptor.getDuration(movie));
            out.addAttribute("protocolInfo", "http-get:*:video/mp4:DLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            out.writeText(descriptor.getContentId(movie));
            out.endTag("res");
            out.endTag("item");
            out.endDocument();
            // Closing the writer flushes its buffered characters into baos. Converting the bytes
            // before that could yield truncated XML.
            writer.close();
            return baos.toString();
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * cond is a WHERE clause over the joined tables, with t1 as MovieView and t2 as Movie, and
     * args binds its placeholders. Returns a list ordered by newest view first, which is empty
     * rather than null when nothing matches. The write lock is held for the query and for every
     * source check.
     */
    public static List<MediaInfo> queryMovies(String cond, String[] args) {
        Map<Uri,String> cache = new HashMap<>();
        List<MediaInfo> movieInfos = new ArrayList<>();
        Log.d(SUBTAG, "Starting buildMedia");
        MediaInfo mediaInfo;
        String headline = "";
        CastApplication application = CastApplication.instance;
        DalratecDatabase database = DalratecDatabase.getInstance(application);
        SQLiteDatabase db = database.getWritableDatabase();
        int intDuration;
        int startPosition = 0;
        int movieId = -1;

        // Taken before the try so the finally never unlocks a lock that isn't held; held for the
        // query and every source probe. The cursor is closed even when a probe throws.
        database.writeLock().lock();
        Cursor movies = null;
        try {
            String columns[] = new String[]{"t2._id", "t2.Name", "t2.Plot",
                    "t2.Runtime","t2.Year", "t2.IMDBid",
                    "t2.LocalUri", "t2.FileName",
                    "t1.Position", "t1.ViewDate" };


            movies = db.query(
                    "MovieView AS t1 JOIN Movie AS t2 ON t1.MovieId = t2._id",
                    columns,
                    cond,
                    args,
                    null, null,
                    "t1.ViewDate DESC",
                    null
            );

            // Column indexes are resolved once, before the loop, using MediaUtils.simpleName of
            // each selected column.
            int movieTitleIndex = movies.getColumnIndex(MediaUtils.simpleName(columns[1]));
            int plotIndex = movies.getColumnIndex(MediaUtils.simpleName(columns[2]));
            int movieRuntimeIndex = movies.getColumnIndex(MediaUtils.simpleName(columns[3]));
            int movieYearIndex = movies.getColumnIndex(MediaUtils.simpleName(columns[4]));
            int movieIMDBIdIndex = movies.getColumnIndex(MediaUtils.simpleName(columns[5]));
            int movieIdIndex = movies.getColumnIndex(MediaUtils.simpleName(columns[0]));
            int movieLocalURIIndex = movies.getColumnIndex(MediaUtils.simpleName(columns[6]));
            int fileNameIndex = movies.getColumnIndex(MediaUtils.simpleName(columns[7]));
            int startPosIndex = movies.getColumnIndex(MediaUtils.simpleName(columns[8]));
            int viewDateIndex = movies.getColumnIndex(MediaUtils.simpleName(columns[9]));

            // The current time is the fallback for lastWatched when ViewDate is absent or
            // unreadable.
            final long currentTimeMs = Calendar.getInstance().getTimeInMillis();

            String fileName;
            for (movies.moveToFirst(); !movies.isAfterLast(); movies.moveToNext()) {
                headline = MediaUtils.getStringOrDefault(movies, plotIndex, "");

                final String media = MediaUtils.getStringOrDefault(movies, movieLocalURIIndex, null);
                // Rows without a LocalUri produce no MediaInfo.
                if (media != null) {
                    intDuration = MediaUtils.getIntOrDefault(movies, movieRuntimeIndex, 0);
                    startPosition = MediaUtils.getIntOrDefault(movies, startPosIndex, 0);
                    movieId = MediaUtils.getIntOrDefault(movies, movieIdIndex, -1);

                    final String title = MediaUtils.getStringOrDefault(movies, movieTitleIndex, null);
                    final String movIMDbid = MediaUtils.getStringOrDefault(movies, movieIMDBIdIndex, "");
                    final String movieRelease = MediaUtils.getStringOrDefault(movies, movieYearIndex, "");
                    // Colons become underscores, and ".mp4" is appended when there is no dot
                    // anywhere. For example, "Film: Part 2" becomes "Film_ Part 2.mp4", while
                    // "a.mkv" stays unchanged.
                    fileName = MediaUtils.getStringOrDefault(movies, fileNameIndex, "").replace(':', '_');
                    if (fileName.lastIndexOf('.') == -1) {
                        fileName += ".mp4";
                    }
                    Log.d(SUBTAG, "id = " + String.valueOf(movieId) + " movie = " + title + " start = " + String.valueOf(startPosition));
                    Log.d(SUBTAG, " local URL = " + media + " filename " + fileName + " duration = " + String.valueOf(intDuration));
                    // The URL points at the app's local server at the host address and server
                    // port, with the file name encoded. For example, "Film_ Part 2.mp4" becomes
                    // "Film_%20Part%202.mp4".
                    String url = "http://" + MediaUtils.getLocalHostAddress() + ":" + application.getServerPort() +
                            "/" + android.net.Uri.encode(fileName);

                    long lastWatched = currentTimeMs;
                    // getColumnIndex returns -1 when the column is absent.
                    if (viewDateIndex != -1) {
                        try {
                            lastWatched = movies.getLong(viewDateIndex);
                        } catch (Exception ex) {
                            // can't retrieve - use default
                        }
                    }

                    // Opening the source only checks that it exists. Content URIs go through the
                    // ContentResolver, and any other URI is treated as a file path. A
                    // FileNotFoundException drops the row.
                    try {
                        Uri uri = Uri.parse(media);
                        final String scheme = uri.getScheme();
                        InputStream source;
                        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            source = application.getContentResolver().openInputStream(uri);
                        } else {
                            File file = new File(uri.getPath());
                            source = new FileInputStream(file);
                        }
                        // no exception, source exists
                        try {
                            source.close();
                        } catch (IOException ex) {
                        }

                        // A negative runtime other than -1 makes createMediaInfo throw
                        // IllegalArgumentException. That exception leaves queryMovies, with the
                        // cursor closed and the lock released by the finally.
                        mediaInfo = createMediaInfo(title, headline, intDuration, url, startPosition, movieId);

                        // This is never null, because createMediaInfo creates the object before
                        // any put can fail.
                        JSONObject info = mediaInfo.getCustomData();
                        try {
                            info.put("fileName", fileName);
                            info.put("com.google.android.gms.cast.metadata.TITLE", title);
                            info.put("localContent", media);
                            // Putting a null value removes any localThumb1 mapping instead of
                            // storing JSON null.
                            info.put("localThumb1", null);
                            info.put("imdbid", movIMDbid);
                            info.put("lastWatched", lastWatched);
                            // releaseYear is added only when the Year column is non-empty.
                            if (!movieRelease.isEmpty())
                                info.put("releaseYear", movieRelease);
                        } catch (JSONException ex) {
                            // ignored
                        }
                        movieInfos.add(mediaInfo);
                    } catch (FileNotFoundException ex) {
                        // source is missing - skip this movie
                    }
                }
            }
        } finally {
            if (movies != null) {
                movies.close();
            }
            // The lock is released after the cursor closes, so no other writer runs while the
            // cursor is open.
            database.writeLock().unlock();
        }
        return movieInfos;
    }

    /**
     * Builds a buffered video/mp4 MediaInfo whose content id is url, with title and headline in
     * the metadata. The custom data holds description, startPosition and _ID. Throws
     * IllegalArgumentException for a null url or an invalid duration.
     */
    public static MediaInfo createMediaInfo(
            String title,
            String headline,
            int intDuration,
            String url,
            int startPosition,
            int movieId)
    {
        String contentType = "video/mp4";

        // media type 1: movie
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, headline);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        Uri movImgUri = Uri.parse("");
        movieMetadata.addImage(new WebImage(movImgUri, 0, 0));
        final String testName = "test.jpg";
        Uri movTestUri = Uri.parse("http://127.0.0.1:8080/" + testName);
        movieMetadata.addImage(new WebImage( movTestUri, 0, 0));

        JSONObject customData = null;
        try {
            customData = new JSONObject();
            customData.put("description", headline);
            customData.put("startPosition", startPosition);
            customData.put("_ID", movieId);

        } catch (JSONException ex) {
            // do nothing
        }
        MediaInfo.Builder builder = new MediaInfo.Builder(url);
        if (url == null) {
            throw new IllegalArgumentException("contentID cannot be null");
        }
        // stream type 1: buffered
        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .setMetadata(movieMetadata)
                .setMediaTracks(null);
        long duration = intDuration;
        // Negative values are rejected except -1. For example, 0 and -1 pass, while -2 throws.
        if (duration < 0L && duration != -1L) {
            throw new IllegalArgumentException("Invalid stream duration");
        }
        return builder.setStreamDuration(duration)
                .setCustomData(customData)
                .build();
    }

    /**
     * Attaches thumbnails to the movie through MediaUtils while holding the write lock. The
     * retriever holder is released in the finally, even when attaching throws, before the lock is
     * released.
     */
    public static void persistMetadata(MediaInfo movie) {

        CastApplication application = CastApplication.instance;
        DalratecDatabase database = DalratecDatabase.getInstance(application);
        MediaUtils.RetrieverHolder holder = new MediaUtils.RetrieverHolder();
        database.writeLock().lock();
        try {
            MediaUtils.attachThumbnails(movie, application, database.getWritableDatabase(), holder);
        } finally {
            holder.releaseAndClear();
            database.writeLock().unlock();
        }

    }

    /**
     * Log tag for the query and debugging output.
     */
    private static final String SUBTAG = "LocalMediaServer";
}
