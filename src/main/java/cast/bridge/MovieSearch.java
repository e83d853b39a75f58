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
     * Adds IMDB ids matching one filter to tmpMovieSearch. Filters only add rows, so several
     * filters widen the result rather than narrow it.
     */
    public static void addSearchTerm(SQLiteDatabase db, SearchFilter filter)
    {
        switch (filter.type - 1) {
            // Title text matches remote titles and local names; it goes in as a bound argument,
            // not spliced into the SQL.
            case 0: {
                String title = filter.title;
                db.execSQL("INSERT INTO tmpMovieSearch SELECT imdbid FROM RemoteMovies WHERE title LIKE ?;", new String[] {
                        "%" + title + "%" });
                db.execSQL("INSERT INTO tmpMovieSearch SELECT IMDBid FROM Movie WHERE Name LIKE ?;", new String[] {
                        "%" + title + "%" });
                break;
            }

            // Id lookup: kind picks the table and any other kind adds nothing. Actors adds every
            // movie linked to that actor.
            case 1: {
                String kind = filter.kind;
                long id = filter.id;
                Log.d("VideoProvider", new StringBuilder("Searching ").append(kind).append(
                        " for items with id ").append(String.valueOf(id)).toString());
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
     * Returns null when the activity is not a FilterHost, otherwise a list, possibly empty: local
     * movies by name, then remote movies by title. Throws if the fragment has no directory
     * service.
     */
    public static List<MovieItem> findMovies(Activity activity, MovieListFragment fragment)
    {
        if (!(activity instanceof FilterHost)) {
            return null;
        }
        DirectoryService dirService = fragment.directoryService;
        Objects.requireNonNull(dirService);
        Log.d("ContentListener", "Getting directories");
        // Snapshot of the known servers, so the temp table and the server-name lookup below see
        // the same set.
        ArrayList<DirectoryService.Server> directories = new ArrayList<DirectoryService.Server>(dirService.devices.values());

        FilterHost f = (FilterHost) activity;
        ArrayList<MovieItem> list = new ArrayList<MovieItem>();
        Cursor cursor1 = null;
        Cursor cursor2 = null;
        Cursor cursor3 = null;
        CastApplication app = CastApplication.instance;
        DalratecDatabase dalratecDB = DalratecDatabase.getInstance(app);
        SQLiteDatabase sqliteDB = dalratecDB.getWritableDatabase();
        // The write lock covers the whole search because both temp tables are emptied and refilled
        // here.
        dalratecDB.writeLock().lock();
        try
        {
            // Temp tables live on the database connection, so they are created if missing and
            // emptied before each use.
            String create = "CREATE TEMP TABLE IF NOT EXISTS tmpMovieSearch (imdbmovieId TEXT);";
            sqliteDB.execSQL(create);
            sqliteDB.delete("tmpMovieSearch", null, null);
            // With no filters the table stays empty, so both queries below return nothing and the
            // result is an empty list.
            for (SearchFilter filter : f.getFilters())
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
            // Grouped by id so each searched id is logged once even when several filters added it.
            cursor2 = sqliteDB.query("tmpMovieSearch", columns, null, null,
                    "imdbmovieId", null, null);
            if (cursor2 != null)
            {
                int columnIndex;
                String imdbId = null;
                columnIndex = cursor2.getColumnIndex("imdbmovieId");
                cursor2.moveToFirst();
                while (!cursor2.isAfterLast())
                {
                    imdbId = cursor2.getString(columnIndex);
                    Log.d("VideoProvider", "IMDB ID " + imdbId);
                    cursor2.moveToNext();
                }
                cursor2.close();
                cursor2 = null;
            }

            columns = new String[] { "_id", "Name", "LocalUri" };
            // Hidden local files are excluded; IN also means a movie matched by two filters
            // appears only once.
            String whereClause = "_id NOT IN (" + " SELECT hiddenId FROM HiddenFiles" + " )"
                    + " AND IMDBid IN (" + " SELECT imdbmovieId FROM tmpMovieSearch" + " )";

            cursor1 = sqliteDB.query("Movie", columns, whereClause, null, null, null, "Name");
            int nameColumn, idColumn, imageUriColumn;
            long id = -1;
            String uri;
            if (cursor1 != null)
            {
                nameColumn = cursor1.getColumnIndex("Name");
                idColumn = cursor1.getColumnIndex("_id");
                imageUriColumn = cursor1.getColumnIndex("LocalUri");
                cursor1.moveToFirst();
                while (!cursor1.isAfterLast())
                {
                    id = cursor1.getLong(idColumn);

                    uri = cursor1.getString(imageUriColumn);

                    Log.d("VideoProvider", "Movie  " + cursor1.getString(nameColumn) + " id = "
                            + String.valueOf(cursor1.getLong(idColumn)));

                    ArrayList<MediaUtils.Thumb> thumbs = (ArrayList<MediaUtils.Thumb>) MediaUtils.loadThumbnails(app, sqliteDB,
                            null, uri, id);
                    // Takes the first thumbnail, then lets any type 0 thumbnail replace it, so the
                    // last type 0 wins. Types [1, 0, 2, 0] give the fourth path, types [1, 2] the
                    // first; no thumbnails keeps "".
                    String imagePath2 = "";
                    if (!thumbs.isEmpty()) {
                        for (MediaUtils.Thumb thumb : thumbs) {
                            if (imagePath2.equals("") || (thumb.type == 0)) {
                                imagePath2 = thumb.path;
                            }
                        }
                    }

                    InputStream is = null;
                    boolean opened = false;
                    try
                    {
                        // content URIs are opened through the ContentResolver, anything else as a
                        // file path.
                        Uri albumUri = Uri.parse(uri);
                        if ("content".equals(albumUri.getScheme())) {
                            is = app.getContentResolver().openInputStream(albumUri);
                        } else {
                            File movieFile = new File(albumUri.getPath());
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
                        list.add(new MovieItem(cursor1.getString(nameColumn), id, imagePath2));
                    }

                    cursor1.moveToNext();
                }

                cursor1.close();
                cursor1 = null;
            }
            // Now do the remote movies
            columns = new String[] { "_id", "title", "uuid", "iconUri" };
            // Remote rows are limited to servers in the snapshot above and to ids in
            // tmpMovieSearch.
            whereClause = "uuid IN (" + " SELECT uuid" + " FROM " + "tmpUUIDsAround" + ""
                    + " )" + " AND " + "imdbid IN (" + " SELECT imdbmovieId "
                    + " FROM tmpMovieSearch" + " )";
            cursor3 = sqliteDB.query("RemoteMovies", columns, whereClause, null, null, null,
                    "title");

            if (cursor3 != null)
            {
                // Column variables are reused with new meanings here: imageUriColumn indexes title
                // and nameColumn indexes uuid.
                imageUriColumn = cursor3.getColumnIndex("title");
                idColumn = cursor3.getColumnIndex("_id");
                nameColumn = cursor3.getColumnIndex("uuid");
                int albumArtURIColumn = cursor3.getColumnIndex("iconUri");
                cursor3.moveToFirst();
                while (!cursor3.isAfterLast())
                {
                    Log.d("VideoProvider", "Remote Movie  " + cursor3.getString(imageUriColumn)
                            + " id = " + String.valueOf(cursor3.getLong(idColumn)));
                    String uuid = cursor3.getString(nameColumn);
                    String serverName = "";
                    for (DirectoryService.Server d : directories)
                    {
                        if (d.uuid.equals(uuid))
                        {
                            serverName = d.name;
                            break;
                        }
                    }
                    list.add(new MovieItem(cursor3.getString(imageUriColumn),
                            cursor3.getLong(idColumn), cursor3.getString(albumArtURIColumn),
                            uuid, serverName));
                    cursor3.moveToNext();
                }

                cursor3.close();
                cursor3 = null;
            }
        }
        finally
        {
            // Cursors are closed and nulled on the normal path, so these closes only run after an
            // exception.
            dalratecDB.writeLock().unlock();
            if (cursor1 != null)
            {
                cursor1.close();
            }
            if (cursor2 != null)
            {
                cursor2.close();
            }
            if (cursor3 != null)
            {
                cursor3.close();
            }
        }
        Log.d("VideoProvider", new StringBuilder("Returning a list of size ")
                .append(list.size() + " " + list.toString()).toString());
        return list;
    }

}
