/*
 * Drives MainActivity under Robolectric against video files made in a temporary folder. Page 0
 * (VideoBrowserFragment) lists library movies and scans library folders on a background thread,
 * and page 3 (ManageLibrariesFragment) lists LocalLibrary rows. The helpers create empty files
 * that ShadowMediaMetadataRetriever reports as ten minutes long, insert Movie and LocalLibrary
 * rows, and start the activity. They then poll with main-looper idles until a scan or load
 * settles, and lay out the RecyclerView so its view holders exist before a test clicks them. Tests
 * assert on database rows, started intents, dialogs and files on disk.
 */
package library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import moviedb.MovieDbServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import app.dalratec.data.DalratecDatabase;
import details.MovieInfoFetcher;
import tabs.TabbedMainFragment;
import testutil.TestHelper;
import uk.org.dradafen.cast.castLocal.CastApplication;
import uk.org.dradafen.cast.castLocal.FileChooserActivity;
import uk.org.dradafen.cast.castLocal.MainActivity;
import uk.org.dradafen.cast.castLocal.VideoDetails;
import uk.org.dradafen.cast.castLocal.browser.VideoBrowserFragment;
import uk.org.dradafen.cast.castLocal.browser.VideoListAdapter.VideoViewHolder;
import uk.org.dradafen.cast.castLocal.manageLibraries.LibraryAdapter.LibraryViewHolder;
import uk.org.dradafen.cast.castLocal.manageLibraries.ManageLibrariesFragment;
import uk.org.dradafen.cast.castLocal.mediaplayer.LocalPlayerActivity;
import uk.org.dradafen.cast.castLocal.ptc.R;

/** The library (page 0) and library-management (page 3) jobs, through MainActivity, on files the test makes. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Ten minutes in milliseconds, as a string because that is how the retriever reports metadata;
     * the scan copies it into Movie.Runtime.
     */
    private static final String TEN_MINUTES = "600000";
    /**
     * Requested with request code 500 when a library is added.
     */
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private CastApplication app;
    private ActivityController<MainActivity> controller;
    private MovieDbServer movieDb;

    @Before
    public void setUp() {
        app = (CastApplication) RuntimeEnvironment.getApplication();
        // Registers the mp4 extension with the shadow MIME map, so .mp4 files resolve to video/mp4
        // in these tests.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Looked up while the activity still exists, before it is destroyed.
            VideoBrowserFragment browser = browser();
            // onStop pauses the scan and drops its scheduled rescans
            controller.pause().stop().destroy();
            // Read after stop and joined, so no scan still writes to the database once the
            // singleton is cleared.
            Thread scan = browser.scanThread;
            if (scan != null)
                scan.join(10000);
        }
        if (movieDb != null) {
            movieDb.stop();
            // Clears the base URL property so later tests do not reach this stopped server.
            System.clearProperty(MovieInfoFetcher.BASE_URL_PROPERTY);
        }
        DalratecDatabase.instance = null;
    }

    private SQLiteDatabase db() {
        return DalratecDatabase.getInstance(app).getWritableDatabase();
    }

    private long count(String table, String where, Object arg) {
        // Binds the argument as a string, so ids and text both work as query arguments.
        return DatabaseUtils.queryNumEntries(db(), table, where, new String[] { String.valueOf(arg) });
    }

    /** An empty file that the media retriever reports as ten minutes of video. */
    private File video(File folder, String name) throws Exception {
        File file = new File(folder, name);
        // Creates any missing parent folders, such as Films/Night.
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The duration is registered for this file's URI only; the file on disk stays empty.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, TEN_MINUTES);
        return file;
    }

    /** A library movie, last viewed at viewDate. */
    private long movie(File file, String name, long viewDate) {
        return TestHelper.movie(file, name, null, viewDate);
    }

    private long library(File folder) {
        ContentValues values = new ContentValues();
        values.put("LibraryDirectory", folder.getPath());
        // Every library shares the temporary folder as its root.
        values.put("LibraryRoot", temp.getRoot().getPath());
        return db().insert("LocalLibrary", null, values);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the main-thread work that setup posted.
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TabbedMainFragment tabs() {
        return (TabbedMainFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.tabbed_layout_main);
    }

    private VideoBrowserFragment browser() {
        return (VideoBrowserFragment) tabs().getPage(0);
    }

    private static void layOut(RecyclerView list) {
        // An exact 1000 × 3000 size gives the list room to bind a view holder for every row these
        // tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
    }

    /** Waits until no scan runs and a load other than previous shows n rows, then lays them out. */
    private RecyclerView rows(int n, List<MediaInfo> previous) throws Exception {
        VideoBrowserFragment browser = browser();
        // Keeps waiting, for up to 2000 × 10 ms = 20 s, while a scan runs, while the adapter still
        // holds the same list object as previous (compared by identity), or while the count is not
        // yet n.
        for (int i = 0; i < 2000 && (browser.scanThread != null || browser.adapter.items == previous
                || browser.adapter.getItemCount() != n); i++) {
            Thread.sleep(10);
            idle();
        }
        // Asserting after the loop makes a timeout fail with the count that was actually reached.
        assertEquals(n, browser.adapter.getItemCount());
        layOut(browser.recyclerView);
        return browser.recyclerView;
    }

    private RecyclerView rows(int n) throws Exception {
        // A null previous accepts any load, including the first.
        return rows(n, null);
    }

    private static VideoViewHolder row(RecyclerView list, int position) {
        // Returns null unless the list has been laid out, so call this after rows.
        return (VideoViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ManageLibrariesFragment librariesPage(int n) throws Exception {
        controller.get().viewPager.setCurrentItem(3);
        idle();
        ManageLibrariesFragment page = (ManageLibrariesFragment) tabs().getPage(3);
        // Polls for up to 5 s until the page lists n folders.
        for (int i = 0; i < 500 && page.adapter.getItemCount() != n; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(n, page.adapter.getItemCount());
        layOut(page.recyclerView);
        return page;
    }

    @Test
    public void scanAddsNewVideosWithFramesUpdatesKnownOnesAndFetchesActors() throws Exception {
        movieDb = new MovieDbServer();
        movieDb.start(0);
        System.setProperty(MovieInfoFetcher.BASE_URL_PROPERTY, movieDb.getBaseUrl());
        File folder = temp.newFolder("Films");
        // Placed in a subfolder, so the scan must descend into folders below the library
        // directory.
        File fresh = video(new File(folder, "Night"), "Night Run.mp4");
        // Not a video, so the two expected rows are only the fresh and the known movie.
        new File(folder, "notes.txt").createNewFile();
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // 5% and 40% of ten minutes, in microseconds
        ShadowMediaMetadataRetriever.addFrame(app, Uri.fromFile(fresh), 30000000L, frame);
        ShadowMediaMetadataRetriever.addFrame(app, Uri.fromFile(fresh), 240000000L, frame);
        // The known movie already has a row, so the scan updates it instead of adding another.
        long known = movie(video(folder, "known.mp4"), "Known", 1);
        ContentValues imdb = new ContentValues();
        imdb.put("IMDBid", "tt9000001");
        // Giving the known movie an IMDB id lets the scan fetch its actors from the local
        // MovieDbServer.
        db().update("Movie", imdb, "_id = " + known, null);
        library(folder);

        start();
        rows(2);
        // The new row's name is the file name without its extension: "Night Run.mp4" becomes
        // "Night Run".
        long id = DatabaseUtils.longForQuery(db(), "SELECT _id FROM Movie WHERE Name = 'Night Run' AND LocalUri = ?",
                new String[] { Uri.fromFile(fresh).toString() });
        assertEquals(1, count("MovieView", "MovieId = ?", id));
        // One artwork row per frame added above, each also saved in the cache dir as
        // thumb_<id>_<index>.jpg.
        assertEquals(2, count("MovieArtwork", "MovieId = ?", id));
        assertTrue(new File(app.getCacheDir(), "thumb_" + id + "_0.jpg").isFile());
        assertTrue(new File(app.getCacheDir(), "thumb_" + id + "_1.jpg").isFile());
        // The new movie is indexed for search, so the prefix "night*" finds it.
        assertEquals(1, count("MovieSearcher", "content MATCH ?", "night*"));
        assertEquals(TEN_MINUTES, DatabaseUtils.stringForQuery(db(), "SELECT Runtime FROM Movie WHERE _id = " + known, null));
        // Actors are fetched separately from the scan; this polls for up to 5 s until an
        // ActorCount row exists.
        for (int i = 0; i < 500 && count("ActorCount", "imdbmovieId = ?", "tt9000001") == 0; i++)
            Thread.sleep(10);
        assertEquals(3, count("ActorMovies", "imdbmovieId = ?", "tt9000001"));
    }

    @Test
    public void libraryListsVisibleVideosLastViewedFirstAndReloadsOnAView() throws Exception {
        File folder = temp.newFolder("Films");
        long older = movie(video(folder, "a.mp4"), "Older", 1000);
        movie(video(folder, "b.mp4"), "Newer", 2000);
        ContentValues hidden = new ContentValues();
        // The newest view date belongs to a movie listed in HiddenFiles, so only two rows show.
        hidden.put("hiddenId", movie(video(folder, "c.mp4"), "Hidden", 3000));
        db().insert("HiddenFiles", null, hidden);

        start();
        RecyclerView list = rows(2);
        // Rows are sorted by last view date, newest first: Newer (2000) comes before Older (1000).
        assertEquals("Newer", row(list, 0).titleView.getText().toString());
        assertEquals("Plot of Newer", row(list, 0).subtitleView.getText().toString());
        assertEquals("Older", row(list, 1).titleView.getText().toString());
        // The empty-library view stays hidden while rows exist.
        assertEquals(View.GONE, browser().emptyView.getVisibility());

        ContentValues viewed = new ContentValues();
        // A view date of 5000 makes Older the most recently viewed movie.
        viewed.put("ViewDate", 5000);
        db().update("MovieView", viewed, "MovieId = " + older, null);
        // Notifying listeners about the MovieView table starts a reload; passing the current item
        // list makes rows wait for a new one.
        app.notifyListeners("MovieView");
        list = rows(2, browser().adapter.items);
        assertEquals("Older", row(list, 0).titleView.getText().toString());
    }

    @Test
    public void thumbnailAndTextOpenThePlayerAndEditOpensTheDetails() throws Exception {
        movie(video(temp.getRoot(), "clip.mp4"), "Clip", 1000);
        MainActivity activity = start();
        VideoViewHolder row = row(rows(1), 0);

        // The thumbnail starts LocalPlayerActivity with the movie's MediaInfo and shouldStart set
        // to false.
        row.thumbnail.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocalPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Clip", ((MediaInfo) player.getParcelableExtra("media")).getMetadata()
                .getString("com.google.android.gms.cast.metadata.TITLE"));
        assertFalse(player.getBooleanExtra("shouldStart", true));
        // The text area opens the player as well.
        row.textContainer.performClick();
        assertEquals(LocalPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The edit button opens VideoDetails with the same media extra.
        row.editButton.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetails.class.getName(), details.getComponent().getClassName());
        assertNotNull(details.getParcelableExtra("media"));
    }

    @Test
    public void hideAsksThenLeavesTheMovieOut() throws Exception {
        long id = movie(video(temp.getRoot(), "clip.mp4"), "Clip", 1000);
        start();
        // Hiding shows a confirmation dialog first; after yes, a HiddenFiles row exists and the
        // reloaded list is empty.
        row(rows(1), 0).hideButton.performClick();
        answerYes();
        assertEquals(1, count("HiddenFiles", "hiddenId = ?", id));
        rows(0);
    }

    @Test
    public void deleteAsksThenDeletesTheFile() throws Exception {
        File clip = video(temp.getRoot(), "clip.mp4");
        movie(clip, "Clip", 1000);
        start();
        row(rows(1), 0).deleteButton.performClick();
        idle();
        answerYes();
        // Deleting removes the video file from disk, not just its row.
        assertFalse(clip.exists());
        rows(0);
    }

    /** The add button of an empty library: page 3, the storage request, the folder chooser, then a scan. */
    private ShadowActivity addFromEmptyLibrary() throws Exception {
        MainActivity activity = start();
        // With no movies, page 0 shows its add-library button.
        rows(0);
        VideoBrowserFragment browser = browser();
        assertEquals(View.VISIBLE, browser.addLibraryButton.getVisibility());
        browser.addLibraryButton.performClick();
        // the pager's scroll moves and ends on drawn frames, which Robolectric does not draw; at its end
        // page 0 is stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.viewPager.computeScroll();
        activity.viewPager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Page 0 counts as paused once the pager has left it.
        assertTrue(browser.paused);
        assertEquals(3, activity.viewPager.getCurrentItem());
        assertNull(activity.pendingAction);
        // The storage permission is requested once the pager has reached page 3.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 500 must match the code passed back to onRequestPermissionsResult in the
        // callers.
        assertEquals(500, request.requestCode);
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        return shadowOf(activity);
    }

    @Test
    public void addLibraryFromTheEmptyLibraryChoosesAFolderAndScansIt() throws Exception {
        File folder = temp.newFolder("Films");
        video(folder, "Night Run.mp4");
        ShadowActivity activity = addFromEmptyLibrary();
        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric does not deliver a permission result on its own, so the test grants the
        // permission and calls the callback itself.
        controller.get().onRequestPermissionsResult(500, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

        ShadowActivity.IntentForResult chooser = activity.getNextStartedActivityForResult();
        assertEquals(FileChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // fileChoose false asks the chooser for a folder.
        assertFalse(chooser.intent.getBooleanExtra("fileChoose", false));
        // The chosen folder comes back as the result's data, with the library root as the "root"
        // extra.
        activity.receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(folder)).putExtra("root", Uri.fromFile(temp.getRoot())));
        idle();
        assertEquals(1, count("LocalLibrary", "LibraryDirectory = ?", folder.getPath()));
        // page 0 was stopped while page 3 showed: it scans when it comes back, or a second after its list loads
        controller.get().viewPager.setCurrentItem(0);
        // Each pass advances the main looper by 100 ms, so a rescan scheduled on the clock can
        // run; gives up after 500 passes.
        for (int i = 0; i < 500 && browser().adapter.getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        RecyclerView list = rows(1);
        assertEquals("Night Run", row(list, 0).titleView.getText().toString());
    }

    @Test
    public void aDeniedStoragePermissionOpensNoChooser() throws Exception {
        ShadowActivity activity = addFromEmptyLibrary();
        controller.get().onRequestPermissionsResult(500, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        idle();
        // On denial the only started activity is the permission request's own intent, and no
        // chooser follows it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", activity.getNextStartedActivity().getAction());
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void libraryFoldersAreListedAddedByTheFabAndEdited() throws Exception {
        File films = temp.newFolder("Films");
        File shows = temp.newFolder("Shows");
        File other = temp.newFolder("Other");
        long filmsId = library(films);
        library(shows);
        // The permission is already granted, so the fab opens the chooser without asking first.
        shadowOf(app).grantPermissions(STORAGE);
        start();
        ManageLibrariesFragment page = librariesPage(2);
        ShadowActivity activity = shadowOf(controller.get());

        page.fab.performClick();
        ShadowActivity.IntentForResult add = activity.getNextStartedActivityForResult();
        assertEquals(FileChooserActivity.class.getName(), add.intent.getComponent().getClassName());
        activity.receiveResult(add.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(other)).putExtra("root", Uri.fromFile(temp.getRoot())));
        // The chosen folder appears as a third library.
        page = librariesPage(3);

        LibraryViewHolder first = (LibraryViewHolder) page.recyclerView.findViewHolderForAdapterPosition(0);
        File renamed = temp.newFolder("Renamed");
        first.editButton.performClick();
        ShadowActivity.IntentForResult edit = activity.getNextStartedActivityForResult();
        // The edit intent carries the folder as data and the LocalLibrary id as the "id" extra.
        assertEquals(Uri.fromFile(films), edit.intent.getData());
        assertEquals(filmsId, edit.intent.getLongExtra("id", -1));
        // Returning the id with the new folder updates that row; the total stays 3, so no row was
        // added.
        activity.receiveResult(edit.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(renamed))
                .putExtra("root", Uri.fromFile(temp.getRoot())).putExtra("id", filmsId));
        idle();
        assertEquals(renamed.getPath(), DatabaseUtils.stringForQuery(db(),
                "SELECT LibraryDirectory FROM LocalLibrary WHERE LibraryId = " + filmsId, null));
        assertEquals(3, DatabaseUtils.queryNumEntries(db(), "LocalLibrary"));
    }

    @Test
    public void deletingALibraryFolderRemovesItsRow() throws Exception {
        long films = library(temp.newFolder("Films"));
        library(temp.newFolder("Shows"));
        start();
        ManageLibrariesFragment page = librariesPage(2);
        List<String> told = new ArrayList<>();
        // Records every table name that listeners are notified about.
        app.addListener(tables -> told.addAll(Arrays.asList(tables)));
        ((LibraryViewHolder) page.recyclerView.findViewHolderForAdapterPosition(0)).deleteButton.performClick();
        // Waits until only one folder is listed.
        librariesPage(1);
        assertEquals(0, count("LocalLibrary", "LibraryId = ?", films));
        // the rest of the app is told, as for an added or edited folder
        assertTrue(told.contains("LocalLibrary"));
    }
}
