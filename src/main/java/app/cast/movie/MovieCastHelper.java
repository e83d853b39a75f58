/*
 * Links movies listed in the RemoteMovies table to UPnP media servers and to Cast media
 * descriptions. When the activity is an ActivityCastHost, the constructor registers this helper
 * with it, onConnected and onDisconnected set and clear the control point, and release
 * unregisters. fetchMovie and fetchDidl read a server uuid and object refId for a row id, then run
 * a browse callback on that device through ActionInvoker. The static helpers build a MediaInfo
 * from a parsed DIDL item and store a DIDL item as a local movie.
 */
package app.cast.movie;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import app.dalratec.data.DalratecDatabase;
import app.media.MediaUtils;

import host.ActivityCastHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.upnp.ActionInvoker;
import uk.org.dradafen.cast.castLocal.upnp.ControlPointListener;
import uk.org.dradafen.cast.castLocal.upnp.UpnpService;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

public final class MovieCastHelper
implements MovieLookup, ControlPointListener {

    /**
     * Null before onConnected and after onDisconnected; fetchMovie and fetchDidl hand
     * ActionInvoker whatever value it holds at call time.
     */
    public UpnpService.ControlPoint upnpService;
    /**
     * Stays null when the activity does not implement ActivityCastHost, which is why release
     * checks it.
     */
    public ActivityCastHost activityHost;

    public MovieCastHelper(Activity activity) {
        if (activity instanceof ActivityCastHost) {
            activityHost = (ActivityCastHost)activity;
            activityHost.registerListener(this);
        }
    }

    @Override
    public final void onConnected(UpnpService.ControlPoint upnpService) {
        this.upnpService = upnpService;
    }

    @Override
    public final void onDisconnected(UpnpService.ControlPoint upnpService) {
        this.upnpService = null;
    }
    @Override
    public final void onReleased() { }

    public static MediaInfo buildMediaInfo(UpnpXmlParser.DidlItem movie) {
        return buildMediaInfo(movie, null);
    }

    /**
     * The title comes from the URI's last path segment minus its final extension, unless the item
     * has a non-empty title. For example, "/films/Alien.1979.mkv" gives the segment
     * "Alien.1979.mkv" and the title "Alien.1979", since only the text after the last dot is cut.
     */
    public static MediaInfo buildMediaInfo(UpnpXmlParser.DidlItem movie, String contentUri) {
        MediaInfo mediaInfo;
        JSONObject info = new JSONObject();

        // A null contentUri falls back to the item's own media URL; if that is null too, the
        // method returns null.
        if (contentUri == null) {
            contentUri = movie.resources.findMediaUrl();
        }
        if (contentUri == null) {
            mediaInfo = null;
        } else {
            Uri uri = Uri.parse(contentUri);
            String fileName = uri.getLastPathSegment();
            String title;
            if (fileName.contains(".")) {
                title = fileName.substring(0, fileName.lastIndexOf('.'));
            } else {
                title = fileName;
            }
            if (movie.title != null && movie.title.length() > 0) {
                title = movie.title;
            }
            // Both localContent and fileName carry the full URI string; a JSONException is
            // ignored, so the custom data keeps whatever keys were put before it.
            try {
                info.put("title", title);
                info.put("localContent", uri.toString());
                info.put("fileName", uri.toString());
                info.put("description", movie.longDescription);
                info.put("imdbid", movie.uniqueId);
            } catch (JSONException e) {
                // empty
            }
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            // albumArtUri and longDescription are read without a null check, so the item must
            // carry non-null strings; an empty string means no image or no subtitle.
            if (movie.albumArtUri.length() > 0) {
                metadata.addImage(new WebImage(Uri.parse(movie.albumArtUri), 0, 0));
            }
            metadata.putString(MediaMetadata.KEY_TITLE, title);
            if (movie.longDescription.length() > 0) {
                metadata.putString(MediaMetadata.KEY_SUBTITLE, movie.longDescription);
            }
            // The content ID is the bare file name, not the full URI; a duration of -1 marks it
            // unknown, and the content type is fixed whatever the file extension.
            mediaInfo = new MediaInfo.Builder(fileName)
                                      .setStreamDuration(-1L)
                                      .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                      .setMetadata(metadata)
                                      .setContentType("video/mpeg")
                                      .setCustomData(info)
                                      .build();
        }
        return mediaInfo;
    }

    @Override
    public final void fetchMovie(long id, MediaInfoListener listener) {
        String uuid = null;
        String refId = null;
        boolean found = false;
        DalratecDatabase cdb = DalratecDatabase.getInstance(CastApplication.instance);
        // The read lock covers only the query and is released in the finally block, before the
        // device call is made.
        cdb.readLock().lock();
        Cursor remotes = null;
        try {
            SQLiteDatabase db = cdb.getReadableDatabase();
            // The for loop acts as a one-pass block: the body always ends with break, so its
            // update clause never runs and the cursor is closed in the finally block instead.
            for (remotes = db.query("RemoteMovies",
                                           new String[]{"uuid","refId"},
                                           "_id = ?",
                                           new String[]{String.valueOf(id)},
                                           null,
                                           null,
                                           null);
                 remotes != null; remotes.close()) {
                int refColumn = remotes.getColumnIndex("refId");
                int uuidColumn = remotes.getColumnIndex("uuid");
                // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop
                // is skipped and found stays false.
                remotes.moveToFirst();
                // Only the first matching row is read. found turns true only when a row exists, and
                // then uuid and refId hold that row's values.
                while (!remotes.isAfterLast() && ! found) {
                    refId = remotes.getString(refColumn);
                    uuid = remotes.getString(uuidColumn);
                    remotes.moveToNext();
                    found = true;
                }
                break;
            }
        }
        finally {
            cdb.readLock().unlock();
            if (remotes != null) {
                remotes.close();
            }
        }

        if (found) {
            ActionInvoker.runOnDevice(upnpService, uuid, new MediaInfoCallback(refId, listener));
        }
    }

    /**
     * Same lookup as fetchMovie, but the device callback passes the raw DIDL string to the
     * listener instead of a MediaInfo.
     */
    @Override
    public final void fetchDidl(long id, DidlCallback listener) {
        String uuid = null;
        String refId = null;
        boolean found = false;
        DalratecDatabase cdb = DalratecDatabase.getInstance(CastApplication.instance);
        cdb.readLock().lock();
        Cursor remotes = null;
        try {
            SQLiteDatabase db = cdb.getReadableDatabase();
            for (remotes = db.query("RemoteMovies",
                                       new String[]{"uuid","refId"},
                                       "_id = ?",
                                       new String[]{String.valueOf(id)},
                                       null,
                                       null,
                                       null);
                 remotes != null; remotes.close()) {
                int refColumn = remotes.getColumnIndex("refId");
                int uuidColumn = remotes.getColumnIndex("uuid");
                remotes.moveToFirst();
                while (!remotes.isAfterLast() && ! found) {
                    refId = remotes.getString(refColumn);
                    uuid = remotes.getString(uuidColumn);
                    remotes.moveToNext();
                    found = true;
                }
                break;
            }
        }
        finally {
            cdb.readLock().unlock();
            if (remotes != null) {
                remotes.close();
            }
        }

        if (found) {
            ActionInvoker.runOnDevice(upnpService, uuid, new MetadataCallback(refId, listener));
        }
    }

    /**
     * Actors are saved only when the list is non-empty and uniqueId is non-empty, since uniqueId
     * keys the saved list. Each name gets an id from getOrInsertActorId and is reindexed in db
     * before the whole list is saved.
     */
    public static void saveMovieFiles(CastApplication app, UpnpXmlParser.DidlItem didlMovie,
                                       SQLiteDatabase db) {
        if (didlMovie.actors != null
            && didlMovie.actors.size() > 0
            && didlMovie.uniqueId != null
            && !didlMovie.uniqueId.isEmpty()) {
            ArrayList<MediaUtils.ActorEntry> actors = new ArrayList<>();
            for (UpnpXmlParser.Actor a : didlMovie.actors) {
                long actorId = MediaUtils.getOrInsertActorId(app, a.name);
                actors.add(new MediaUtils.ActorEntry(a.name, actorId));
                DalratecDatabase.reindexActor(db, actorId);
            }
            MediaUtils.saveActorsUnlocked(app, actors.toArray(new MediaUtils.ActorEntry[0]),
                                          didlMovie.uniqueId);
        }
    }

    /**
     * Runs under the write lock inside one transaction. When a movie with this file's URI already
     * exists, the insert branch is skipped and the transaction ends without being marked
     * successful.
     */
    public static void saveMovie(UpnpXmlParser.DidlItem didlMovie, String path) {
        SQLiteDatabase db = null;
        // Set only after beginTransaction returns, so endTransaction runs only for a started
        // transaction, while the write lock is always released.
        boolean lockGuard = false;
        CastApplication app = CastApplication.instance;
        DalratecDatabase cdb = DalratecDatabase.getInstance(app);

        db = cdb.getWritableDatabase();
        cdb.writeLock().lock();
        try {
            db.beginTransaction();
            lockGuard = true;
            File movieFile = new File(path);
            if (!MediaUtils.findMovieByUri(db, Uri.fromFile(movieFile), null)) {
                ContentValues cv = new ContentValues();
                cv.put("Name", didlMovie.title);
                cv.put("Plot", didlMovie.longDescription);
                // Year is the first four characters of date, so "1979-05-25" gives "1979"; a null
                // or shorter date stores "Unknown".
                if (didlMovie.date != null
                    && didlMovie.date.length() >= 4) {
                    cv.put("Year", didlMovie.date.substring(0, 4));
                } else {
                    cv.put("Year", "Unknown");
                }
                if (didlMovie.uniqueId != null) {
                    cv.put("IMDBid", didlMovie.uniqueId);
                }
                cv.put("LocalUri", Uri.fromFile(movieFile).toString());
                cv.put("FileName", movieFile.getName());
                long movieId = db.insert("Movie", null, cv);
                cv = new ContentValues();
                // Any view rows already stored under this id are removed, so the new movie starts
                // with a single view at position 0, stamped with the current time.
                db.delete("MovieView",
                          "MovieId= ?",
                          new String[] {String.valueOf(movieId)});
                Calendar today = Calendar.getInstance();
                cv.put("MovieId", movieId);
                cv.put("Position", 0);
                cv.put("ViewDate", today.getTimeInMillis());
                long viewId = db.insert("MovieView",
                                    null, cv);
                DalratecDatabase.reindexMovie(db, movieId);
                saveMovieFiles(app, didlMovie, db);
                // Only this branch marks the transaction successful, and endTransaction commits
                // only when it has been marked.
                db.setTransactionSuccessful();
            }
        }
        finally {
            if (lockGuard) {
                db.endTransaction();
            }
            cdb.writeLock().unlock();
        }
    }

    @Override
    public final void release() {
        if (activityHost != null) {
            activityHost.unregisterListener(this);
        }
    }
}
