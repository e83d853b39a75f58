/*
 * Stores, as RemoteMovies rows, the DIDL items a loader has listed for a content server, and is
 * called back with that server's device. For each item not already stored under the adapter's
 * uuid, it browses the server for the item's metadata and builds its media info. It then inserts
 * the row, reindexes it and saves its files inside one transaction held under the database's write
 * lock. A single ContentDirectory proxy is created on first need and reused for later items.
 */
package upnp.remote;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import app.dalratec.data.DalratecDatabase;
import app.media.MediaUtils;
import app.cast.movie.MovieCastHelper;

import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;

import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.upnp.DeviceCallback;
import uk.org.dradafen.cast.castLocal.upnp.UpnpXmlParser;

public final class RemoteMoviesInserter implements DeviceCallback {
    public final Loader loader;

    public RemoteMoviesInserter(Loader loader) {
        this.loader = loader;
    }

    @Override
    public void runWithDevice(final CpDevice device) {
        BrowseAdapter browser = loader.source.adapter;
        ArrayList<BrowseAdapter.Row> items = loader.items;
        DalratecDatabase db = DalratecDatabase.getInstance(browser.context);
        SQLiteDatabase database = db.getWritableDatabase();
        CpProxyUpnpOrgContentDirectory1 proxy = null;

        // Once more than 200 ms have passed since workStart, the loop sleeps 200 ms before the
        // next item and restarts the clock; for example, items processed from 0 to 250 ms trigger
        // one pause.
        long workStart = Calendar.getInstance().getTimeInMillis();
        for (BrowseAdapter.Row info : items) {
            // This records whether beginTransaction ran, so the finally block only ends a
            // transaction that was actually begun.
            boolean inTransaction = false;
            if (workStart + 200L < Calendar.getInstance().getTimeInMillis()) {
                try {
                    Log.d("UPNP_Folders", "Pausing to allow other " +
                            "DB operations to occur");
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.d("UPNP_Folders", "Interrupted");
                }
                workStart = Calendar.getInstance().getTimeInMillis();
            }

            if (info.didlObject instanceof UpnpXmlParser.DidlItem) {
                UpnpXmlParser.DidlItem didl = (UpnpXmlParser.DidlItem) info.didlObject;
                // -1 means no stored row for this object id under the adapter's uuid; only then is
                // the server queried.
                long dbId = MediaUtils.findRemoteMovieId(didl.id, browser.uuid);
                String refId = didl.id;
                UpnpXmlParser.DidlItem metadata = null;
                if (dbId == -1) {
                    if (proxy == null) {
                        proxy = new CpProxyUpnpOrgContentDirectory1(device);
                    }
                    metadata = UpnpXmlParser.parseDidl(proxy.syncBrowse(refId, "BrowseMetadata", "*", 0, 0, "").getResult());
                    if (metadata == null) {
                        // Fall back to the referenced object
                        refId = didl.refId;
                        metadata = UpnpXmlParser.parseDidl(proxy.syncBrowse(refId, "BrowseMetadata", "*", 0, 0, "").getResult());
                    }
                    // The lookup is repeated with refId, which holds the referenced id if the
                    // fallback was used, so an item stored under its referenced object is not
                    // inserted twice.
                    dbId = MediaUtils.findRemoteMovieId(refId, browser.uuid);
                }
                // An item already stored under either id is skipped, and so is one whose metadata
                // could not be parsed.
                if (dbId == -1 && metadata != null) {

                    if (metadata.title != null && !metadata.title.isEmpty()) {
                        MovieCastHelper.buildMediaInfo(metadata);
                    } else {
                        // Items with no title are skipped before the lock is taken.
                        continue;
                    }
                    long videoId = -1;
                    db.writeLock().lock();
                    try {
                        database.beginTransaction();
                        inTransaction = true;
                        ContentValues values = new ContentValues();
                        values.put("description", metadata.description);
                        values.put("iconUri", metadata.albumArtUri);
                        values.put("longDescription", metadata.longDescription);
                        values.put("refId", refId);
                        values.put("title", metadata.title);
                        values.put("uuid", browser.uuid);
                        values.put("imdbid", metadata.uniqueId);

                        // CONFLICT_REPLACE overwrites any row that collides on a unique constraint
                        // instead of failing the insert.
                        database.insertWithOnConflict("RemoteMovies", null, values,
                                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);

                        String uuid = browser.uuid;
                        String objectId = metadata.id;
                        String[] columns = {"_id"};

                        Cursor cursor = database.query("RemoteMovies",
                                columns, "uuid = ? AND refId = ?", new String[] {uuid,
                                        objectId}, null, null, null);

                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndex("_id");
                            // The loop keeps only the first _id returned; videoId stays -1 if the
                            // query matched nothing.
                            cursor.moveToFirst();
                            while (videoId == -1 && !cursor.isAfterLast()) {
                                videoId = cursor.getLong(columnIndex);
                                cursor.moveToNext();
                            }
                            cursor.close();
                        }


                        if (videoId != -1)
                            DalratecDatabase.reindexRemoteMovie(database, videoId);
                        MovieCastHelper.saveMovieFiles(CastApplication.instance, metadata, database);

                        Log.d("UPNP_Folders", "Inserted into remote "+metadata.title+" "+ metadata.id);

                        // Without this call, endTransaction rolls back, so an exception in
                        // reindexing or saving files discards the insert as well.
                        database.setTransactionSuccessful();
                    } finally {
                        if (inTransaction) database.endTransaction();
                        db.writeLock().unlock();
                    }
                }
            }
        }
        // The proxy exists only if some item needed a server lookup.
        if (proxy != null) proxy.dispose();
    }
}
