/*
 * Helpers for a local media library that is served to Cast receivers. They look up and insert
 * actors and movies in the app's SQLite database, extract video frames to JPEG thumbnails in the
 * cache directory, and map those files onto the app's HTTP server as URLs built from the device's
 * Wi-Fi address. A RetrieverHolder lets several frame or duration reads share one
 * MediaMetadataRetriever, and callers release it when done. Methods that take a SQLiteDatabase do
 * no locking, while saveActors and findRemoteMovieId take the database's write or read lock
 * themselves.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.util.Pair;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.dalratec.data.DalratecDatabase;
import uk.org.dradafen.cast.castLocal.CastApplication;

/**
 * Miscellaneous utility functions
 */
public final class MediaUtils {
    /**
     * An actorId of -1 marks an actor with no database row; saveActorsUnlocked skips such entries.
     */
    public static final class ActorEntry {
        public ActorEntry(String name, long id) {
            this.name = name;
            actorId = id;
        }

        public String name;
        public long actorId;
    }

    public static final class MovieInfo {
        public long movieId;
        public String imdbId;
        public long runtime;
    }

    /**
     * Built by loadThumbnails: type is the ThumbId (0 or 1), position is the film position the
     * frame was taken at, and path is the served URL.
     */
    public static final class Thumb {
        public Thumb(int type, int position, String path) {
            this.type = type;
            this.position = position;
            this.path = path;
        }

        public final int type;
        public final int position;
        public final String path;
    }

    /**
     * Holds a retriever that extractFrame and readDuration adopt on their first success and reuse
     * afterwards; the owner releases it with either method, which both behave alike and leave the
     * field null, so calling twice is harmless.
     */
    public static final class RetrieverHolder {
        public MediaMetadataRetriever retriever = null;
        public final void releaseAndClear() {
            if (retriever != null) {
                try { retriever.release(); } catch (IOException e) { }
                retriever = null;
            }
        }        
        public final void release() {
            if (retriever != null) {
                try { retriever.release(); } catch (IOException e) { }
                retriever = null;
            }
        }        
    }
    
    /**
     * Returns the actorId of the first row whose name matches exactly, or -1 when there is none;
     * the loop stops after one row.
     */
    public static long findActorId(SQLiteDatabase db, String actor) {
        Cursor cursor;
        long id = -1;
        
        String[] inColumns = { "actorId", "actor" };
        cursor = db.query("Actors", inColumns, "actor = ?", new String[] { actor.toString() }, null, null, null); 

        int actorIdIndex = cursor.getColumnIndex(inColumns[0]);
        cursor.moveToFirst();
        boolean found = false;
        while (!cursor.isAfterLast() && !found) {
            id = cursor.getLong(actorIdIndex);
            cursor.moveToNext();
            found = true;
        }
        cursor.close();
        return id;
    }
    
    /**
     * The write lock makes the actor links and the count below one step for other lock users.
     */
    public static void saveActors(CastApplication appContext, ActorEntry actors[], String imdbId) {
        DalratecDatabase dalratecDb = DalratecDatabase.getInstance(appContext);
        // Make sure the database is open before taking the lock
        dalratecDb.getWritableDatabase();
        
        dalratecDb.writeLock().lock();
        try {
            saveActorsUnlocked(appContext, actors, imdbId);
        } finally {
            dalratecDb.writeLock().unlock();
        }
    }

    /**
     * Does no locking, so the caller must already hold the write lock, as saveActors does.
     */
    public static void saveActorsUnlocked(CastApplication appContext, ActorEntry actors[], String imdbId) {
        DalratecDatabase dalratecDb = DalratecDatabase.getInstance(appContext);
        SQLiteDatabase db = dalratecDb.getWritableDatabase();
        ContentValues values;
        
        // Each resolved actor is linked to the movie, replacing an existing link, and reindexed;
        // entries with id -1 are skipped.
        for (ActorEntry ae : actors) {
            if (ae.actorId == -1) {
                continue;
            }
            values = new ContentValues();
            values.put("actorId", ae.actorId);
            values.put("imdbmovieId", imdbId);
            db.insertWithOnConflict("ActorMovies", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d("Utils", "Inserting actor in movie " + ae.name + " " + ae.actorId + " " + imdbId);
            DalratecDatabase.reindexActor(db, ae.actorId);
        }
        // This counts the ActorMovies rows for this imdbId, so the stored actorCount is the number
        // of actors linked to the movie, including links made earlier.
        long moviesWithThisActor = DatabaseUtils.queryNumEntries(db, "ActorMovies", "imdbmovieId = ?", new String[] { imdbId });
        values = new ContentValues();
        values.put("imdbmovieId", imdbId);
        values.put("actorCount", moviesWithThisActor);
        db.insertWithOnConflict("ActorCount", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        Log.d("Utils", "Updating IMDB actor count in tt" + imdbId + " to " + String.valueOf(moviesWithThisActor));
    }
    
    /**
     * Returns the _id of the first RemoteMovies row matching both uuid and refId, or -1; the query
     * runs under the read lock.
     */
    public static long findRemoteMovieId(String refId, String uuid) {

        DalratecDatabase dalratecDb = DalratecDatabase.getInstance(CastApplication.instance);
        SQLiteDatabase db = dalratecDb.getReadableDatabase();
        
        long ret;
        dalratecDb.readLock().lock();
        try {
            Cursor cursor;
            
            String[] inColumns = { "_id" };
            cursor = db.query("RemoteMovies", inColumns, "uuid = ? AND refId = ?", new String[] { uuid, refId }, null, null, null); 
            ret = -1;
            if (cursor != null) {
                int movieIdIndex = cursor.getColumnIndex(inColumns[0]);
                cursor.moveToFirst();
                boolean found = false;
                while (!cursor.isAfterLast() && !found) {
                    ret = cursor.getLong(movieIdIndex);
                    cursor.moveToNext();
                    found = true;
                }
                cursor.close();
            }
        }
        finally {
            dalratecDb.readLock().unlock();
        }
        
        return ret;
    }
    
    /**
     * Fills the Cast MediaInfo with artwork for a local movie. It reads _ID, startPosition and
     * localContent from the custom data, with each missing key leaving its default. It then picks
     * a poster (the cached "current" frame if there is one, otherwise the type-0 thumbnail when
     * playback starts at 0) and a second image (the type-1 thumbnail, otherwise the server's
     * test.jpg). It writes the poster's file Uri and the thumbnail positions back into the custom
     * data and replaces the metadata images with the two URLs.
     */
    public static void attachThumbnails(MediaInfo mi, CastApplication appContext, SQLiteDatabase db, RetrieverHolder retrieverHolder) {

        JSONObject customData = mi.getCustomData();
        String defaultUrl = "http://127.0.0.1:" + appContext.getServerPort() + "/test.jpg";

        int movieId = -1;
        int startPos = 0;
        String path = null;
        String sourceArt = "";
        
        String currentThumb = "";
        String posterPath = "";
        Uri posterUri = null;

        try {
            movieId = customData.getInt("_ID");
        } catch (JSONException e) {
        }
        
        try {
            startPos = customData.getInt("startPosition");
        } catch (JSONException e) {
        }
        
        try {
            path = customData.getString("localContent");
        } catch (JSONException e) {
        }

        // Fails early when no local content path was supplied
        Uri.parse(path);
       
        // A "current" frame is a file named thumb_<movieId>_current.jpg, for example
        // thumb_42_current.jpg for movie 42.
        File currentCache = new File(appContext.getCacheDir(), "thumb_" + String.valueOf(movieId) + "_current.jpg");
        if (currentCache.isFile()) {
            boolean cached = currentCache.isFile();
            currentThumb =  cached ? "thumb_" + String.valueOf(movieId) + "_current.jpg" : "";
        }
        
        if (currentThumb != "") {
            // cacheThumbnail returns (http URL, file Uri): the URL becomes the Cast image and the
            // file Uri goes into localThumb1.
            Pair<String, Uri> pair = cacheThumbnail(appContext, appContext, currentThumb);
            posterUri = pair.second;
            posterPath = pair.first;
        }
        
        List<Thumb> secondaryArt;
        
        secondaryArt = loadThumbnails(appContext, db, retrieverHolder, path, movieId);
        
        // Type 0 only supplies the poster when there is no current frame and playback starts at
        // position 0; type 1 replaces the default second image.
        for (Thumb thumb : secondaryArt) {
            if (thumb.type == 0 && startPos == 0) {
                sourceArt = ensureThumbnail(appContext, movieId, Uri.parse(path), thumb.position, 0, retrieverHolder);
                if (sourceArt != "") {
                    Pair<String, Uri> pair = cacheThumbnail(appContext, appContext, sourceArt);
                    if (currentThumb == "") {
                        posterUri = pair.second;
                        posterPath = pair.first;
                    }
                }
            } else if (thumb.type == 1) {
                String thumbName = ensureThumbnail(appContext, movieId, Uri.parse(path), thumb.position, 1, retrieverHolder);
                if (thumbName != "") {
                    Pair<String, Uri> pair = cacheThumbnail(appContext, appContext, thumbName);
                    defaultUrl = pair.first;
                }
            }
        }
        
        Log.d("Utils", "Image url = " + sourceArt + " " + posterUri + " " + posterPath);
        try {
            customData.put("localThumb1", posterUri);
        } catch (JSONException e) {
        }
        if (!secondaryArt.isEmpty()) {
            // Keys are "thumbPos0" and "thumbPos1", holding each thumbnail's film position.
            for (Thumb thumb : secondaryArt) {
                try {
                    customData.put("thumbPos" + String.valueOf(thumb.type), thumb.position);
                } catch (JSONException e) {
                }
            }
        }
        MediaMetadata metadata = mi.getMetadata();
        // The metadata ends up with exactly two images, the poster URL first and the second URL
        // after it.
        metadata.clearImages();
        metadata.addImage(new WebImage(Uri.parse(posterPath), 0, 0));
        metadata.addImage(new WebImage(Uri.parse(defaultUrl), 0, 0));
    }

    /**
     * Brackets let an IPv6 literal be followed by ":port" in a URL. For example, fe80::1 becomes
     * "[fe80::1]". If neither family is found, the result is 127.0.0.1.
     */
    public static String getLocalHostAddress() {  
        // Priority is for IPv4 address over IPv6
        String v4Address = findLocalAddress(true);
        if (!v4Address.equals("")) {
            return v4Address;
        }
        // The IPv6 search runs only when no IPv4 address qualified.
        String v6Address = findLocalAddress(false);
        if (v6Address.equals("")) {
            return "127.0.0.1";
        }
        return "[" + v6Address + "]";
    }
    
    /**
     * Returns the first qualifying address in interface enumeration order, or "" when none
     * qualifies or enumeration throws. Interfaces whose names contain "p2p" or "dummy" are
     * skipped, as are loopback addresses and any address WifiAddressChecker.isOnSameWifi rejects.
     */
    public static String findLocalAddress(boolean v4Only) {
        
        try { 
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.getName().contains("p2p")) {
                    continue;
                }
                if (ni.getName().contains("dummy")) {
                    continue;
                }
                
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        if (WifiAddressChecker.isOnSameWifi(CastApplication.instance, addr)) {
                            boolean isIPv4 = sAddr.indexOf(':') < 0;
                            if (v4Only) {
                                if (isIPv4) 
                                    return sAddr;
                            } else {
                                // For example "fe80::1%wlan0" is returned as "fe80::1".
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop IPv6 scope suffix
                                    boolean hasDelim = delim >= 0; 
                                    return hasDelim ? sAddr.substring(0, delim) : sAddr;
                                }
                            }
                        }
                        else {
                            Log.d("Utils", "Discounting " + sAddr+ " because it isn't wifi");

                        }
                    }
                }
            }
        } catch (Exception e) {
        }  
        return "";
    }  

    /**
     * Returns the broadcast address of the first non-loopback same-Wi-Fi address: its host bits,
     * those past the prefix length, are set, so 192.168.1.20/24 gives 192.168.1.255 and
     * 10.0.18.7/20 gives 10.0.31.255. It returns null when nothing matches or when an exception is
     * thrown.
     */
    public static InetAddress getBroadcastAddress(Context appContext) {
        try {  
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.getName().contains("p2p")) {
                    continue;
                }
                if (ni.getName().contains("dummy")) {
                    continue;
                }
                Iterator<InterfaceAddress> iter = ni.getInterfaceAddresses().iterator();
                while (iter.hasNext()) {
                    InterfaceAddress iaddr = iter.next();
                    InetAddress ipaddr = iaddr.getAddress();
                    if (!ipaddr.isLoopbackAddress()) {
                        if (WifiAddressChecker.isOnSameWifi(appContext, ipaddr)) {
                            
                            int numBits = iaddr.getNetworkPrefixLength();
                            byte[] rawBytes = ipaddr.getAddress();
                            
                            // Walks the first four address bytes: whole network bytes use up 8
                            // prefix bits each and stay as they are, the byte where the prefix
                            // ends has its low bits ORed in, and every later byte becomes 255.
                            for (int i = 0; i < 4; i++) {
                                if (numBits >= 8) {
                                    numBits -= 8;
                                } else {
                                    if (numBits > 0) {
                                        rawBytes[i] |= (byte) (255 >> numBits);
                                        numBits = 0;
                                    } else {
                                        rawBytes[i] = (byte) 255;
                                    }
                                }
                            }
    
                            return InetAddress.getByAddress(rawBytes);
                        }
                    }
                }
            }  
        } catch (Exception e) {  
            Log.d("Utils", "Exception " + e.toString()); 
        }  
        return null;  
    }  

    /**
     * Records thumbnail thumbId for the movie as Type 0 artwork with its film position, replacing
     * existing rows, and then extracts the frame into thumb_<movieId>_<thumbId>.jpg. That is the
     * file name ensureThumbnail checks, so later loads reuse the frame without decoding it again.
     */
    public static void saveMovieArtwork(Context appContext, SQLiteDatabase db, int thumbId, long movieId, int filmPos, String path, RetrieverHolder retrieverHolder) {
        ContentValues values;

        values = new ContentValues();

        values.put("ThumbId", thumbId);
        values.put("MovieId", movieId);
        values.put("Type", 0);
        db.insertWithOnConflict("MovieArtwork", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        values = new ContentValues();
        values.put("ThumbId", thumbId);
        values.put("MovieId", movieId);
        values.put("FilmPos", filmPos);
        db.insertWithOnConflict("MovieArtworkThumbnail", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        Uri uri = Uri.parse(path);
        File outFile = new File(appContext.getCacheDir(), "thumb_" + String.valueOf(movieId) + "_" + String.valueOf(thumbId) + ".jpg");
        extractFrame(appContext, uri, outFile, (long)filmPos, retrieverHolder);
    }
    
    public static List<Thumb> loadThumbnails(CastApplication appContext, SQLiteDatabase db, RetrieverHolder retrieverHolder, String path, long movieId) {
        Cursor cursor;
        
        String[] columns = {"t1.Type", "t2.ThumbId", "t2.MovieId", "t2.FilmPos"};
        
        // The join matches the rows saveMovieArtwork writes, keeps Type 0 for this movie, and
        // returns at most two rows in ThumbId order.
        cursor = db.query(
                "MovieArtwork AS t1 JOIN MovieArtworkThumbnail AS t2 ON t1.MovieId = t2.MovieId AND t1.ThumbId = t2.ThumbId",
                columns, 
                "t1. Type = ? AND t1.MovieId = ?", 
                new String[] { "0", String.valueOf(movieId) }, 
                null, 
                null,
                "t1.ThumbId ASC", 
                "2"
        ); 

        // The cursor columns are looked up by their bare names, so "t2.ThumbId" is searched as
        // "ThumbId".
        int thumbIdIndex = cursor.getColumnIndex(simpleName(columns[1]));
        int posIndex = cursor.getColumnIndex(simpleName(columns[3]));
        
        List<Thumb> loaded = new ArrayList<Thumb>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            
            int thumbnailId = cursor.getInt(thumbIdIndex);
            int startPos = cursor.getInt(posIndex);
            
            // Only ThumbIds 0 and 1 become Thumbs, and a row whose frame cannot be produced is
            // dropped, so the list holds zero to two entries.
            if (thumbnailId == 0) {
                String sourceArt = ensureThumbnail(appContext, movieId, Uri.parse(path), startPos, 0, retrieverHolder);
                if (!sourceArt.equals("")) {
                    Pair<String, Uri> pair = cacheThumbnail(appContext, appContext, sourceArt);
                    String url = pair.first;
                    Thumb th = new Thumb(thumbnailId, startPos, url);
                    loaded.add(th);
                }
            }
            else if (thumbnailId == 1) {
                String thumbName = ensureThumbnail(appContext, movieId, Uri.parse(path), startPos, 1, retrieverHolder);
                if (!thumbName.equals("")) {
                    Pair<String, Uri> pair = cacheThumbnail(appContext, appContext, thumbName);
                    String url = pair.first;
                    Thumb th = new Thumb(thumbnailId, startPos, url);
                    loaded.add(th);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        
        return loaded;
    }
    
    /**
     * Returns the cache file name, for example thumb_42_1.jpg for movie 42 and thumb 1, decoding
     * the frame only when the file is absent. It returns "" when the file still does not exist
     * after the attempt.
     */
    public static String ensureThumbnail(Context appContext, long movieId, Uri uri, long startPos, int thumbId, RetrieverHolder retrieverHolder) {
        String cache = "thumb_" + String.valueOf(movieId) + "_" + String.valueOf(thumbId) + ".jpg";
        File targetFile = new File(appContext.getCacheDir(), cache);
        if (!targetFile.isFile()) {
            extractFrame(appContext, uri, targetFile, startPos, retrieverHolder);
        }
        return targetFile.isFile() ? cache : "";
    }
    
    /**
     * Strips any table prefix: "t2.FilmPos" gives "FilmPos", and a name with no dot comes back
     * unchanged.
     */
    public static String simpleName(String s) {
        int dot = s.lastIndexOf('.');
        return dot != -1 ? s.substring(dot + 1) : s;
    }

    public static int getIntOrDefault(Cursor c, int i, int def) {
        int value;
        // getColumnIndex gives -1 for a missing column, which yields def here instead of a read at
        // index -1.
        if (i != -1) {
            try {
                value = c.getInt(i);
            } catch (Exception e) {
                value = def;
            }
        } else {
            value = def;
        }
        return value;
    }

    /**
     * A missing column, a read failure or a SQL NULL all yield def.
     */
    public static String getStringOrDefault(Cursor c, int i, String def) {
        String value;
        if (i != -1) {
            try {
                String stored = c.getString(i);
                if(stored != null) {
                    value = stored;
                } else {
                    value = def;
                }
            } catch (Exception e) {
                value = def;
            }
        } else {
            value = def;
        }
        return value;
    }

    /**
     * Decodes the frame nearest to the given time and writes it as a JPEG at quality 20. It uses
     * the holder's retriever if the holder has one and a new retriever otherwise. It returns false
     * when the source cannot be opened, no frame comes back or the file cannot be written.
     */
    public static boolean extractFrame(Context context, Uri uri, File outFile, double seconds, RetrieverHolder retrieverHolder) {
        boolean success = false;
        MediaMetadataRetriever retriever = null;
        if (retrieverHolder != null) {
            retriever = retrieverHolder.retriever;
        } 
        Bitmap bitmap = null;
        if (retriever == null) {
            retriever = new MediaMetadataRetriever();
        } 
        
        try {
            retriever.setDataSource(context, uri);
            success = true;
        } catch (RuntimeException e) {
        }
        if (success) {
            // getFrameAtTime takes microseconds, and the value is scaled by 1000, so 2.5 becomes
            // 2500.
            bitmap = retriever.getFrameAtTime((long)(seconds * 1000), MediaMetadataRetriever.OPTION_CLOSEST);
            if (bitmap == null) {
                success = false;
            }
        }
        
        if (success) {
            FileOutputStream out;
            try {
                out = new FileOutputStream(outFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
                out.close();
            } catch (FileNotFoundException e) {
                success = false;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } 
        }
        if (success) {
            // On success a holder with no retriever adopts the new one for later calls; a holder
            // that already has one keeps it.
            if (retrieverHolder != null) {
                if (retrieverHolder.retriever == null) {
                    retrieverHolder.retriever = retriever;
                }
            }
        }
        // Without a holder, or when the holder did not take it, nobody else keeps the retriever, so
        // it is released here.
        if (retrieverHolder == null || retrieverHolder.retriever != retriever) {
            try { retriever.release(); } catch (IOException e) { }
        }
        return success;
    }
    
    /**
     * Returns the existing id if the actor is known, otherwise inserts the name (an insert that
     * conflicts is ignored) and reads the id back. The result is -1 only if no row can be found
     * afterwards.
     */
    public static long getOrInsertActorId(Context context, String newActor) {
        long actorId = -1;
        ContentValues values;
        long insertResult;
        
        DalratecDatabase dalratecDb = DalratecDatabase.getInstance(context);              
        SQLiteDatabase db = dalratecDb.getWritableDatabase();
        
        actorId = findActorId(db, newActor);
        
        if (actorId == -1) {
            values = new ContentValues();
            values.put("actor", newActor);
            insertResult = db.insertWithOnConflict("Actors", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            
            actorId = findActorId(db, newActor);
            Log.d("Utils", "Inserted actor " + newActor + " with new ID " + String.valueOf(actorId) + " Insert result " + String.valueOf(insertResult));
        }
        if (actorId == -1) {
            actorId = findActorId(db, newActor);
        }
       
        return actorId;
     }
    
    public static Pair<String, Uri> cacheThumbnail(CastApplication appContext, Context context, String thumbnail) {
        File targetFile = new File(context.getCacheDir(), thumbnail);
        String path = "/thumbs/" + thumbnail;
        String url = "http://" + MediaUtils.getLocalHostAddress() + ":" + appContext.getServerPort() + path;
        Uri uri = Uri.fromFile(targetFile);
        appContext.addServerMapping(path,  new UriSourceFile(uri, appContext.getApplicationContext()));
        return new Pair<String, Uri>(url, Uri.fromFile(targetFile));
    }
    
    /**
     * Returns the duration in milliseconds from the container metadata, or 0 when the source
     * cannot be opened or has no duration.
     */
    public static long readDuration(Context context, Uri mediaUri, RetrieverHolder retrieverHolder) throws IOException {
        long duration = 0;
        // retrieverHolder must not be null, because it is dereferenced here.
        MediaMetadataRetriever retriever = retrieverHolder.retriever;
        
        boolean success = false;
        if (retriever == null) {
            retriever = new MediaMetadataRetriever();
        } 
        try {
            retriever.setDataSource(context, mediaUri);
        } catch (RuntimeException e) {
            if (retriever != retrieverHolder.retriever) {
                retriever.release();
            }
            return 0;
        }
        String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (durationStr != null) {
            duration = Long.parseLong(durationStr);
            success = true;
        }

        // A holder that gains a retriever here keeps it for the next caller.
        if (success && retrieverHolder.retriever == null) {
            retrieverHolder.retriever = retriever;
        } else if (retriever != retrieverHolder.retriever) {
            // Only release a retriever the holder does not keep for reuse
            retriever.release();
        }
        
        return duration;
    }
    
    /**
     * Takes milliseconds: 65000 is passed as 65 seconds and formatted by DateUtils as "1:05".
     */
    public static String formatElapsed(int elapsed) {
        return DateUtils.formatElapsedTime(elapsed / 1000);
    }
    
    public static String formatDuration(long duration) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
        long millis = TimeUnit.MILLISECONDS.toMillis(duration) % 1000;
        
        // Hours are not wrapped, so 3723000 ms gives "01:02:03" and 100 hours gives "100:00:00";
        // milliseconds are not shown.
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Returns whether any Movie row has this LocalUri. The first match's _id, IMDBid and Runtime
     * are copied into remoteInfo when remoteInfo is not null.
     */
    public static boolean findMovieByUri(SQLiteDatabase db, Uri media, MovieInfo remoteInfo) {
        String[] columns = {"_id", "Name", "Plot", "Runtime", "IMDBid"};
        
        Cursor cursor = db.query("Movie", columns, "LocalUri = ?", new String[] { media.toString() }, null, null, null); 
 
        boolean exists = false;
        cursor.moveToFirst();
        while (!cursor.isAfterLast() && !exists) {
            int nameIndex = cursor.getColumnIndex("Name");
            int plotIndex = cursor.getColumnIndex("Plot");
            int runtimeIndex = cursor.getColumnIndex("Runtime");
            int movieIdIndex = cursor.getColumnIndex("_id");
            int imdbIdIndex = cursor.getColumnIndex("IMDBid");

            long movieId = cursor.getLong(movieIdIndex);
            String imdbId = cursor.getString(imdbIdIndex);

            if (remoteInfo != null) {
                remoteInfo.movieId = movieId;
                remoteInfo.imdbId = imdbId;
                remoteInfo.runtime = cursor.getLong(runtimeIndex);
            }

            cursor.moveToNext();
            exists = true;
        }
        cursor.close();
        
        return exists;
    }

    /**
     * Returns the default display's width and height in pixels as reported by Display.
     */
    public static Point getScreenSize(Context context) {
        WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        Point pt = new Point(width, height);
        return pt;
    }

     /**
      * Reads the orientation from the current resource configuration, so it changes when the
      * device rotates.
      */
     public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
