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

/**
 * Device callback that stores each video item from the loaded list in the RemoteMovies table.
 * Items not already stored have fuller metadata fetched from the server first.
 */
public final class RemoteMoviesInserter implements DeviceCallback {
    public final Loader source;

    public RemoteMoviesInserter(Loader loader) {
        this.source = loader;
    }

    @Override
    public void runWithDevice(final CpDevice device) {
        BrowserFragment browser = source.host.fragment;
        ArrayList<BrowserFragment.DeviceInfo> items = source.items;
        DalratecDatabase db = DalratecDatabase.getInstance(browser.context);
        SQLiteDatabase database = db.getWritableDatabase();
        // Created only once, and only when an item is missing, so a device whose items are all
        // stored opens no proxy.
        CpProxyUpnpOrgContentDirectory1 proxy = null;

        long tryStarting = Calendar.getInstance().getTimeInMillis();
        for (BrowserFragment.DeviceInfo info : items) {
            boolean inTransaction = false;
            // After each 200 ms of work the loop sleeps 200 ms so other database users can get in.
            // Example: timer starts at 0 and an item reached at 250 ms triggers a sleep, then the
            // timer restarts.
            if (tryStarting + 200L < Calendar.getInstance().getTimeInMillis()) {
                try {
                    Log.d("UPNP_Folders", "Pausing to allow other " +
                            "" +
                            "" +
                            "DB operations to occur");
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.d("UPNP_Folders", "Interrupted");
                }
                tryStarting = Calendar.getInstance().getTimeInMillis();
            }

            if (info.didlObject instanceof UpnpXmlParser.DidlItem) {
                UpnpXmlParser.DidlItem didl = (UpnpXmlParser.DidlItem) info.didlObject;
                // -1 means no stored row for this object id on this server.
                long dbId = MediaUtils.findRemoteMovieId(didl.id, browser.uuid);
                String refId = didl.id;
                UpnpXmlParser.DidlItem digDeeper = null;
                if (dbId == -1) {
                    if (proxy == null) {
                        proxy = new CpProxyUpnpOrgContentDirectory1(device);
                    }
                    // BrowseMetadata with start 0 and count 0 asks for this object's own metadata
                    // only.
                    digDeeper = UpnpXmlParser.parseDidl(proxy.syncBrowse(refId, "BrowseMetadata", "*", 0, 0, "").getResult());
                    // When the item's own id gives nothing, its refId is tried, since the item may
                    // point at another object.
                    if (digDeeper == null) {
                        // Fall back to the referenced object
                        refId = didl.refId;
                        digDeeper = UpnpXmlParser.parseDidl(proxy.syncBrowse(refId, "BrowseMetadata", "*", 0, 0, "").getResult());
                    }
                    // The lookup is repeated with the id actually used, because refId may differ
                    // from the item's id.
                    dbId = MediaUtils.findRemoteMovieId(refId, browser.uuid);
                }
                if (dbId == -1 && digDeeper != null) {

                    // Items with a null or empty title are skipped and never stored.
                    if (digDeeper.title != null && !digDeeper.title.isEmpty()) {
                        MovieCastHelper.buildMediaInfo(digDeeper);
                    } else {
                        continue;
                    }
                    long videoId = -1;
                    // The write lock is held for the whole transaction and released in finally,
                    // even when a write throws.
                    db.writeLock().lock();
                    try {
                        database.beginTransaction();
                        // Set only after beginTransaction returns, so endTransaction is never
                        // called without a started transaction.
                        inTransaction = true;
                        ContentValues values = new ContentValues();
                        values.put("description", digDeeper.description);
                        values.put("iconUri", digDeeper.albumArtUri);
                        values.put("longDescription", digDeeper.longDescription);
                        values.put("refId", refId);
                        values.put("title", digDeeper.title);
                        values.put("uuid", browser.uuid);
                        values.put("imdbid", digDeeper.uniqueId);

                        // CONFLICT_REPLACE overwrites a row that breaks a constraint instead of
                        // failing the insert.
                        database.insertWithOnConflict("RemoteMovies", null, values,
                                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);

                        String uuid = browser.uuid;
                        String oncd = digDeeper.id;
                        String[] values2 = {"_id"};

                        // Takes the first _id for this server and the item's own id; videoId stays
                        // -1 when none matches.
                        Cursor tidyUpCursor = database.query("RemoteMovies",
                                values2, "uuid = ? AND refId = ?", new String[] {uuid,
                                        oncd}, null, null, null);

                        if (tidyUpCursor != null) {
                            int columnIndex = tidyUpCursor.getColumnIndex("_id");
                            tidyUpCursor.moveToFirst();
                            while (videoId == -1 && !tidyUpCursor.isAfterLast()) {
                                videoId = tidyUpCursor.getLong(columnIndex);
                                tidyUpCursor.moveToNext();
                            }
                            tidyUpCursor.close();
                        }


                        if (videoId != -1)
                            DalratecDatabase.reindexRemoteMovie(database, videoId);
                        MovieCastHelper.saveMovieFiles(CastApplication.instance, digDeeper, database);

                        Log.d("UPNP_Folders", "Inserted into remote "+digDeeper.title+" "+ digDeeper.id);

                        // Success is marked only after every write. An exception skips this, and
                        // endTransaction then rolls back.
                        database.setTransactionSuccessful();
                    } finally {
                        if (inTransaction) database.endTransaction();
                        db.writeLock().unlock();
                    }
                }
            }
        }
        if (proxy != null) proxy.dispose();
    }
}
