/*
 * Holds process-wide state for the app: a static instance, a main-thread Handler, the local web
 * server, data listeners, a cached Cast availability answer and the download queue kept in the
 * RequiredDownload table. onCreate starts the web server on a background task, and
 * addServerMapping either hands a mount to the running server or queues it in pendingMappings
 * until the server exists, both under the pendingMappings lock. enqueueDownload inserts a row and
 * starts DownloadService, which repeatedly takes the oldest row via getNextDownload and deletes it
 * when finished. Changes are announced through notifyListeners, which runs every registered
 * DataListener on the main thread.
 */
package uk.org.dradafen.cast.castLocal;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import app.dalratec.data.DalratecDatabase;
import data.PlayServicesCancelListener;

import app.media.DownloadItem;
import media.IabProvider;
import app.media.MediaUtils;
import app.media.ScreenSizeCalculator;

import billing.MenuController;

import uk.org.dradafen.cast.castLocal.ptc.R;

public class CastApplication extends Application
{
    /**
     * A mount path and its data source, held only while the web server does not yet exist; the
     * background task in onCreate replays each one once the server starts.
     */
    public final class PendingMapping
    {
        public String path;
        public sources.DataSource resource;

        public PendingMapping(final String _path, sources.DataSource _resource)
        {
            this.path = _path;
            this.resource = _resource;
        }
    }

    public interface DataListener
    {
        void onDataChanged(final String... which);
    }

    /**
     * Cached answer from the Cast checks; it only counts as final once castChecked is true.
     */
    public boolean castAvailable = false;
    /**
     * Once true, checkCastAvailable returns castAvailable without asking Play Services again.
     */
    public boolean castChecked = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the application;
     * notifyListeners posts through it so listeners run on that thread.
     */
    public final Handler mainHandler;

    public int pendingCount;
    /**
     * enqueueDownload pushes each new item onto the front of this deque.
     */
    public ArrayDeque<DownloadItem> downloadQueue;
    public DownloadItem downloadRequest;

    /**
     * Set at the very start of onCreate, so it is null before the application has been created.
     */
    public static CastApplication instance;

    /**
     * Also serves as the lock that orders the webServer assignment against addServerMapping, so a
     * mount is either queued before the drain or sent straight to the live server.
     */
    public ArrayList<PendingMapping> pendingMappings = new ArrayList<>();

    /**
     * Null until WebServer.start() returns inside onCreate's background task.
     */
    public sources.WebServer webServer;

    public final int getServerPort()
    {
        // The field is read once into a local so the null check and the getPort call see the same
        // object even if the background task assigns it meanwhile.
        final sources.WebServer server = this.webServer;
        if (server == null)
            return sources.WebServer.DEFAULT_PORT;

        return server.getPort();
    }

    /**
     * Created in onCreate, so getIabProvider throws a NullPointerException if called earlier; the
     * lookup returns null when nothing is registered under "IAB".
     */
    public ArrayMap<String, IabProvider> providers;

    public final IabProvider getIabProvider()
    {
        return this.providers.get("IAB");
    }

    public CastApplication()
    {

        this.downloadQueue = new ArrayDeque<>();

        mainHandler = new Handler();

    }

    /**
     * Used as a set: key and value are the same listener, so adding one twice keeps a single
     * entry.
     */
    public ArrayMap<DataListener, DataListener> listeners;

    @Override
    public final void onCreate()
    {
        CastApplication.instance = this;

        final double smallestWidthDp = ScreenSizeCalculator.instance.getSmallestWidthDp(this);
        Log.d("CastApplication", "Smallest Width " + String.valueOf(smallestWidthDp));

        super.onCreate();

        this.providers = new ArrayMap<>();
        this.listeners = new ArrayMap<>();

        new MenuController().register(this);

        this.getString(R.string.app_id);

        final String fileRoot = this.getApplicationInfo().dataDir;

        // the web server is created off the main thread; mappings added before it exists are queued
        new AsyncTask<Integer, Integer, Void>()
        {
            @Override // AsyncTask
            protected Void doInBackground(Integer... portNumber)
            {
                // Holding the lock across start() and the drain makes a concurrent
                // addServerMapping wait until webServer is set, after which it takes the direct
                // path instead of adding to a list that has already been replayed.
                synchronized (CastApplication.this.pendingMappings)
                {
                    CastApplication.this.webServer = sources.WebServer.start();
                    Log.d("CastApplication", "Web server created port " + CastApplication.this.webServer.getPort());

                    for (final PendingMapping m : CastApplication.this.pendingMappings)
                    {
                        // Each pending mount is sent to the server in its own single-entry map.
                        Map<String, sources.DataSource> mapping = new TreeMap<>();
                        mapping.put(m.path, m.resource);
                        CastApplication.this.webServer.addMappings(mapping);
                    }
                }

                return null;
            }

        }.execute();
    }

    public final void addServerMapping(final String mount, sources.DataSource library)
    {
        synchronized (this.pendingMappings)
        {
            // the web server is created asynchronously in onCreate
            if (this.webServer != null)
            {
                Map<String, sources.DataSource> mapping = new TreeMap<>();
                mapping.put(mount, library);
                this.webServer.addMappings(mapping);
            }
            else
            {
                final PendingMapping m = new PendingMapping(mount, library);
                this.pendingMappings.add(m);
            }
        }
    }

    /**
     * Play Services is checked first. SERVICE_INVALID and non-resolvable errors record a final
     * false. A resolvable error shows the error dialog with request code 123 and returns the
     * current cached value without setting castChecked, so the next call checks again. On success,
     * CastContext.getSharedInstance decides: a RuntimeException there means not castable.
     */
    public final boolean checkCastAvailable(Activity activity)
    {
        if (this.castChecked)
        {
            return this.castAvailable;
        }

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS)
        {
            if (status != ConnectionResult.SERVICE_INVALID)
            {
                if (availability.isUserResolvableError(status))
                {
                    availability.getErrorDialog(activity, status, 123, new PlayServicesCancelListener(this)).show();

                    return this.castAvailable; // pending results
                }

                this.castChecked = true;
                this.castAvailable = false;

                return false;
            }

            this.castAvailable = false;
            this.castChecked = true;

            return false;
        }

        boolean castable = false;
        try
        {
            CastContext.getSharedInstance(activity);
            castable = true;
        }

        catch (RuntimeException e)
        {
        }

        this.castAvailable = castable;
        this.castChecked = true;

        return castable;
    }

    /**
     * Always records a final answer. Only status 0 with CastContext.getSharedInstance succeeding counts as castable.
     */
    public final boolean handleCastCheckResult(Activity activity, int status)
    {
        // Status 0 is ConnectionResult.SUCCESS, but a CastContext failure still turns the answer
        // to false.
        boolean castable = (status == 0);
        if (status == 0)
        {
            try
            {
                CastContext.getSharedInstance(activity);
            }

            catch (RuntimeException e)
            {
                castable = false;
            }
        }

        if (castable)
        {
            this.castChecked = true;
            this.castAvailable = true;

            return true;
        }

        this.castChecked = true;
        this.castAvailable = false;

        return false;
    }

    /**
     * The varargs array is captured and delivered later on the main thread, so the caller returns
     * before any listener runs, and listeners registered before the runnable executes also receive
     * it.
     */
    public final void notifyListeners(final String... which)
    {
        this.mainHandler.post(new Runnable()
        {
            public final void run()
            {
                for (final DataListener l : listeners.keySet())
                {
                    l.onDataChanged(which);
                }
            }
        });
    }

    /**
     * Synchronized on the application like getNextDownload, so an insert and a dequeue never
     * interleave. TimeScheduled is the current time in milliseconds, which makes the ascending
     * order in getNextDownload first-in first-out. The listener notification is sent after the
     * write lock is released.
     */
    public synchronized final void enqueueDownload(final String url, final String local, final String iconUrl)
    {
        final DalratecDatabase db = DalratecDatabase.getInstance(this);

        final SQLiteDatabase database = db.getWritableDatabase();
        db.writeLock().lock();
        try
        {
            final ContentValues cv = new ContentValues();
            final Calendar rightNow = Calendar.getInstance();
            cv.put("LocalFilename", local);
            cv.put("RemoteUrl", url);
            cv.put("TimeScheduled", rightNow.getTimeInMillis());
            cv.put("IconUrl", iconUrl);

            database.insert("RequiredDownload", null, cv);

            final DownloadItem item = new DownloadItem();
            item.localFilename = local;
            item.remoteUrl = url;
            this.downloadQueue.push(item);

            // Starting the service while the row is already committed means its loop will find
            // this item; repeated starts while it is busy are queued by IntentService.
            startService(new Intent(this, DownloadService.class));
        }
        finally
        {
            db.writeLock().unlock();
        }

        this.notifyListeners("RequiredDownload");
    }

    /**
     * Returns the row with the smallest TimeScheduled, or null when the table is empty. The loop
     * stops after the first row because nextItem becomes non-null. The row is not removed here;
     * DownloadService deletes it after the attempt, otherwise the same item would come back on the
     * next call.
     */
    public synchronized final DownloadItem getNextDownload()
    {
        DownloadItem nextItem = null;

        final DalratecDatabase db = DalratecDatabase.getInstance(this);
        db.readLock().lock();

        try
        {
            final SQLiteDatabase database = db.getWritableDatabase();
            final String[] columns = new String[]{"RemoteUrl", "LocalFilename", "Id", "IconUrl", "TimeScheduled"};
            final String table = "RequiredDownload";
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = "TimeScheduled ASC";
            final Cursor c = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
            final int iRemoteUrl = c.getColumnIndex(MediaUtils.simpleName(columns[0]));
            final int iLocalFilename = c.getColumnIndex(MediaUtils.simpleName(columns[1]));
            c.getColumnIndex(MediaUtils.simpleName(columns[2]));
            final int iIconUrl = c.getColumnIndex(MediaUtils.simpleName(columns[3]));
            c.getColumnIndex(MediaUtils.simpleName(columns[4]));

            for (c.moveToFirst(); nextItem == null && !c.isAfterLast(); c.moveToNext())
            {
                // A null RemoteUrl becomes "" and a null LocalFilename stays null.
                final String url = MediaUtils.getStringOrDefault(c, iRemoteUrl, "");
                final String local = MediaUtils.getStringOrDefault(c, iLocalFilename, null);
                MediaUtils.getStringOrDefault(c, iIconUrl, "");

                nextItem = new DownloadItem();
                nextItem.localFilename = local;
                nextItem.remoteUrl = url;
            }

            c.close();
        }
        finally
        {
            db.readLock().unlock();
        }

        return nextItem;
    }

    /**
     * Starts with the primary external movies directory and its free space, then switches to any
     * external movies directory with strictly more free space. For example, 2 GB free on the
     * primary and 5 GB on removable storage selects the removable one. With no external directory
     * it falls back to internal files. When the download_dir preference is false, a LocalLibrary
     * directory from the database takes precedence if one exists.
     */
    public final String getDownloadDirectory()
    {
        final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean defaultDirectory = defaults.getBoolean("download_dir", true);
        
        long largestFree = 0;
        File selectedDestination = null;
        File localTarget = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (localTarget != null)
        {
            largestFree = localTarget.getFreeSpace();
            selectedDestination = localTarget;
        }

        // prefer the movies directory with the most free space
        boolean moved = false;
        final File[] candidates = ContextCompat.getExternalFilesDirs(this, Environment.DIRECTORY_MOVIES);

        if (candidates != null)
        {
            for (int i = 0; i < candidates.length; i++)
            {
                final File candidate = candidates[i];
                if (candidate != null)
                {
                    if (candidate.getFreeSpace() > largestFree)
                    {
                        largestFree = candidate.getFreeSpace();
                        selectedDestination = candidate;
                        Log.d("CastApplication", "Changing to " + selectedDestination.getAbsolutePath() + " with " + largestFree);
                        moved = true;
                    }
                }
            }
        }

        // Only a directory picked from the candidate list is created here; the primary one comes
        // from getExternalFilesDir.
        if (moved)
        {
            selectedDestination.mkdirs();
        }
        
        if (selectedDestination == null)
        {
            selectedDestination = getFilesDir();
        }
        
        String downloadRoot = null;
        // The preference defaults to true, meaning the storage-based location is used unless the
        // user turned it off.
        if (!defaultDirectory)
        {
            downloadRoot = getLibraryDirectory();
        }

        if (downloadRoot == null)
        {
            downloadRoot = selectedDestination.getAbsolutePath();
        }

        return downloadRoot;
    }
    
    /**
     * Reads LibraryDirectory from a single LocalLibrary row (limit 1, no ordering), returning null
     * when the table is empty or the value is null.
     */
    public final String getLibraryDirectory()
    {
        final DalratecDatabase db = DalratecDatabase.getInstance(this);
        String directory = null;
        final SQLiteDatabase database = db.getWritableDatabase();
        
        db.readLock().lock();
        
        try
        {
            final String[] columns = new String[]{"LibraryId", "LibraryDirectory", "LibraryRoot"};
            final String table = "LocalLibrary";
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            final String orderBy = null;
            final String limit = "1";
            final Cursor c = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            final int iLibraryDirectory = c.getColumnIndex(columns[1]);
            c.getColumnIndex(columns[2]);
            c.getColumnIndex(columns[0]);

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            {
                directory = c.getString(iLibraryDirectory);
            }

            c.close();
        }
        finally
        {
            db.readLock().unlock();
        }

        return directory;
    }

    public final void addListener(final DataListener _listener)
    {
        this.listeners.put(_listener, _listener);
    }

}
