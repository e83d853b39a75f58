/*
 * Builds the movie list for the host's current search filters from the app's SQLite database.
 * findMovies holds the database write lock while it refills two temporary tables. tmpMovieSearch
 * gets the IMDB ids each filter matches through addSearchTerm, and tmpUUIDsAround gets the
 * directory servers known now. It then reads local movies that are listed there, not hidden and
 * whose files open, followed by remote movies on known servers, each group sorted by title.
 */
package cast.bridge;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import app.dalratec.data.DalratecDatabase;
import app.media.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.upnp.DirectoryService;

public final class MovieSearch {
    /**
     * Adds the IMDB ids one filter matches to tmpMovieSearch, which must already exist. Type 1
     * matches title as a substring of both RemoteMovies.title and Movie.Name, so "star" also finds
     * "Lone Star". Type 2 adds the id of one row of the kind's table, or for Actors all movies
     * linked to that actor. Rows from several filters add up, so a movie is later listed if any
     * filter matches it. Other types and kinds add nothing.
     */
    public static void addSearchTerm(SQLiteDatabase db, SearchFilter filter)
    {
        switch (filter.type) {
            case 1: {
                String title = filter.title;
                // The term is bound as a parameter; SQLite's LIKE ignores ASCII case by default,
                // so "STAR" matches "Star".
                db.execSQL("INSERT INTO tmpMovieSearch SELECT imdbid FROM RemoteMovies WHERE title LIKE ?;", new String[] {
                        "%" + title + "%" });
                db.execSQL("INSERT INTO tmpMovieSearch SELECT IMDBid FROM Movie WHERE Name LIKE ?;", new String[] {
                        "%" + title + "%" });
                break;
            }

            case 2: {
                String kind = filter.kind;
                long id = filter.id;
                Log.d("VideoProvider", new StringBuilder("Searching ").append(kind).append(
                        " for items with id ").append(String.valueOf(id)).toString());
                // A type 2 filter with a null kind throws NullPointerException here.
                if (kind.equals("Movie")) {
                    db.execSQL(
                            "INSERT INTO tmpMovieSearch SELECT IMDBid FROM Movie WHERE _id = ?;",
                            new String[] { String.valueOf(id) });
                } else if (kind.equals("RemoteMovies")) {
                    db.execSQL(
                            "INSERT INTO tmpMovieSearch SELECT imdbid FROM RemoteMovies WHERE _id = ?;",
                            new String[] { String.valueOf(id) });
                } else if (kind.equals("Actors")) {
                    db.execSQL(
                            "INSERT INTO tmpMovieSearch SELECT imdbmovieId FROM ActorMovies WHERE actorId = ?;",
                            new String[] { String.valueOf(id) });
                }
                break;
            }
        }
    }

    /**
     * Returns null if the activity is not a FilterHost, otherwise a possibly empty list with local
     * movies first, then remote ones. A null fragment.directoryService throws NullPointerException
     * before the database is touched. The work is blocking database and file access, so it runs
     * off the main thread, as MovieListLoader does.
     */
    public static List<MovieItem> findMovies(Activity activity, MovieListFragment fragment)
    {
        if (!(activity instanceof FilterHost)) {
            return null;
        }
        DirectoryService dirService = fragment.directoryService;
        Objects.requireNonNull(dirService);
        Log.d("ContentListener", "Getting directories");
        // One snapshot of the known servers feeds both the uuid table and the server-name lookup
        // below.
        ArrayList<DirectoryService.Server> directories = new ArrayList<DirectoryService.Server>(dirService.devices.values());

        FilterHost filterHost = (FilterHost) activity;
        ArrayList<MovieItem> list = new ArrayList<MovieItem>();
        Cursor movieCursor = null;
        Cursor idCursor = null;
        Cursor remoteCursor = null;
        CastApplication app = CastApplication.instance;
        DalratecDatabase dalratecDB = DalratecDatabase.getInstance(app);
        SQLiteDatabase sqliteDB = dalratecDB.getWritableDatabase();
        // The write lock guards the temp tables and is held for the whole search, cursors
        // included.
        dalratecDB.writeLock().lock();
        try
        {
            String create = "CREATE TEMP TABLE IF NOT EXISTS tmpMovieSearch (imdbmovieId TEXT);";
            sqliteDB.execSQL(create);
            // Temp tables last as long as the connection, so rows from a previous search are
            // deleted before refilling.
            sqliteDB.delete("tmpMovieSearch", null, null);
            // With no filters the table stays empty and neither query returns rows.
            for (SearchFilter filter : filterHost.getFilters())
            {
                addSearchTerm(sqliteDB, filter);
            }
            create = "CREATE TEMP TABLE IF NOT EXISTS tmpUUIDsAround (uuid TEXT,name TEXT);";
            sqliteDB.execSQL(create);
            sqliteDB.delete("tmpUUIDsAround", null, null);
            for (DirectoryService.Server d : directories)
            {
                ContentValues values = new ContentValues();
                values.put("uuid", d.uuid);
                values.put("name", d.name);
                Log.d("VideoProvider", "Adding directory "
                        + "server " + d.uuid + " " + d.name);
                sqliteDB.insert("tmpUUIDsAround", null, values);
            }

            // Log the IMDB ids being searched for
            String[] columns = new String[] { "imdbmovieId" };
            // Grouping by imdbmovieId logs each id once, even when several filters or both tables
            // added it.
            idCursor = sqliteDB.query("tmpMovieSearch", columns, null, null,
                    "imdbmovieId", null, null);
            if (idCursor != null)
            {
                int columnIndex;
                String imdbId = null;
                columnIndex = idCursor.getColumnIndex("imdbmovieId");
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop body
                // never runs.
                idCursor.moveToFirst();
                while (!idCursor.isAfterLast())
                {
                    imdbId = idCursor.getString(columnIndex);
                    Log.d("VideoProvider", "IMDB ID " + imdbId);
                    idCursor.moveToNext();
                }
                idCursor.close();
                idCursor = null;
            }

            columns = new String[] { "_id", "Name", "LocalUri" };
            // A movie whose _id is in HiddenFiles is left out even if a filter matches its IMDB
            // id.
            String whereClause = "_id NOT IN (" + " SELECT hiddenId FROM HiddenFiles" + " )"
                    + " AND IMDBid IN (" + " SELECT imdbmovieId FROM tmpMovieSearch" + " )";

            movieCursor = sqliteDB.query("Movie", columns, whereClause, null, null, null, "Name");
            int nameColumn, idColumn, localUriColumn;
            long id = -1;
            String uri;
            if (movieCursor != null)
            {
                nameColumn = movieCursor.getColumnIndex("Name");
                idColumn = movieCursor.getColumnIndex("_id");
                localUriColumn = movieCursor.getColumnIndex("LocalUri");
                movieCursor.moveToFirst();
                while (!movieCursor.isAfterLast())
                {
                    id = movieCursor.getLong(idColumn);

                    uri = movieCursor.getString(localUriColumn);

                    Log.d("VideoProvider", "Movie  " + movieCursor.getString(nameColumn) + " id = "
                            + String.valueOf(movieCursor.getLong(idColumn)));

                    List<MediaUtils.Thumb> thumbs = MediaUtils.loadThumbnails(app, sqliteDB,
                            null, uri, id);
                    // The first thumbnail's path is taken, then replaced by any of type 0, with
                    // the last such one winning; for types 2, 0, 1 the type 0 path is used.
                    String imagePath = "";
                    if (!thumbs.isEmpty()) {
                        for (MediaUtils.Thumb thumb : thumbs) {
                            if (imagePath.equals("") || (thumb.type == 0)) {
                                imagePath = thumb.path;
                            }
                        }
                    }

                    // opened becomes true only when both opening and closing the stream succeed;
                    // either exception leaves the movie out without a log entry.
                    InputStream is = null;
                    boolean opened = false;
                    try
                    {
                        Uri movieUri = Uri.parse(uri);
                        if ("content".equals(movieUri.getScheme())) {
                            is = app.getContentResolver().openInputStream(movieUri);
                        } else {
                            File movieFile = new File(movieUri.getPath());
                            is = new FileInputStream(movieFile);
                        }
                        // Closing the stream checks that the file can really be read
                        is.close();
                        opened = true;
                    }
                    catch (FileNotFoundException e)
                    {
                    }
                    catch (IOException e)
                    {
                    }

                    // Add the movie only if its file could be opened
                    if (opened)
                    {
                        // The image path may be empty when the movie has no thumbnails.
                        list.add(new MovieItem(movieCursor.getString(nameColumn), id, imagePath));
                    }

                    movieCursor.moveToNext();
                }

                movieCursor.close();
                movieCursor = null;
            }
            // Now do the remote movies
            columns = new String[] { "_id", "title", "uuid", "iconUri" };
            // Only movies on servers known now match; with no servers, tmpUUIDsAround is empty and
            // no remote rows are listed.
            whereClause = "uuid IN (" + " SELECT uuid" + " FROM " + "tmpUUIDsAround" + ""
                    + " )" + " AND " + "imdbid IN (" + " SELECT imdbmovieId "
                    + " FROM tmpMovieSearch" + " )";
            remoteCursor = sqliteDB.query("RemoteMovies", columns, whereClause, null, null, null,
                    "title");

            if (remoteCursor != null)
            {
                int titleColumn = remoteCursor.getColumnIndex("title");
                idColumn = remoteCursor.getColumnIndex("_id");
                int uuidColumn = remoteCursor.getColumnIndex("uuid");
                int albumArtURIColumn = remoteCursor.getColumnIndex("iconUri");
                remoteCursor.moveToFirst();
                while (!remoteCursor.isAfterLast())
                {
                    Log.d("VideoProvider", "Remote Movie  " + remoteCursor.getString(titleColumn)
                            + " id = " + String.valueOf(remoteCursor.getLong(idColumn)));
                    String uuid = remoteCursor.getString(uuidColumn);
                    String serverName = "";
                    // Looks the name up in the same snapshot that filled tmpUUIDsAround; the first
                    // server with an equal uuid wins.
                    for (DirectoryService.Server d : directories)
                    {
                        if (d.uuid.equals(uuid))
                        {
                            serverName = d.name;
                            break;
                        }
                    }
                    list.add(new MovieItem(remoteCursor.getString(titleColumn),
                            remoteCursor.getLong(idColumn), remoteCursor.getString(albumArtURIColumn),
                            uuid, serverName));
                    remoteCursor.moveToNext();
                }

                remoteCursor.close();
                remoteCursor = null;
            }
        }
        finally
        {
            // The lock is released before any leftover cursor is closed. Cursors finished in the
            // loops were set to null, so only ones cut short by an exception close here.
            dalratecDB.writeLock().unlock();
            if (movieCursor != null)
            {
                movieCursor.close();
            }
            if (idCursor != null)
            {
                idCursor.close();
            }
            if (remoteCursor != null)
            {
                remoteCursor.close();
            }
        }
        Log.d("VideoProvider", new StringBuilder("Returning a list of size ")
                .append(list.size() + " " + list.toString()).toString());
        return list;
    }

}
