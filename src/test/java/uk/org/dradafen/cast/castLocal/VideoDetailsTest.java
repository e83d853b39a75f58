/*
 * Robolectric tests of the VideoDetails editing screen and of the ChooseMovie title search that it
 * launches. Before each test, a local MovieDbServer is started on a free port and the
 * "moviedb.url" system property is pointed at it. One Movie row is also inserted for the
 * lantern.mp4 path. open() then starts VideoDetails with a MediaInfo built the way a library row's
 * is. The tests press the form's buttons and check the database tables, cache files, started
 * intents and the fields filled from the server. AsyncTasks run inline on the calling thread, and
 * results that arrive over HTTP are polled with waitFor.
 */
package uk.org.dradafen.cast.castLocal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestHelper.waitFor;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import app.dalratec.data.DalratecDatabase;
import app.media.MediaUtils;
import moviedb.MovieDbServer;
import uk.org.dradafen.cast.castLocal.chooser.VideoChooserFragment;
import uk.org.dradafen.cast.castLocal.ptc.R;

/** The movie details screen as a library row's edit button opens it, against the stand-in movie database. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailsTest {
    /**
     * The same path is stored as the Movie row's LocalUri and used as the retriever's data-source
     * key, so the duration and frames registered for it are the ones the screen reads.
     */
    private static final Uri VIDEO = Uri.parse("file:///sdcard/Movies/lantern.mp4");
    private CastApplication app;
    private SQLiteDatabase db;
    private MovieDbServer server;
    /**
     * The row id that insert returns; open() passes it as "_ID" so that saving updates this row.
     */
    private long movieId;
    /**
     * Kept after open() so that a test can drive later lifecycle steps, as the cancel test does
     * with pause, stop and destroy.
     */
    private ActivityController<VideoDetails> controller;

    @Before
    public void setUp() throws Exception {
        app = (CastApplication) RuntimeEnvironment.getApplication();
        server = new MovieDbServer();
        // Port 0 lets the server take any free port, which getBaseUrl then reports.
        server.start(0);
        // The search intent's data begins with this base URL, as
        // searchByTitleShowsMatchesAndThePickedOneIsFetched asserts.
        System.setProperty("moviedb.url", server.getBaseUrl());
        // the screen's AsyncTasks (thumbnail panels, SaveMovieTask) run at once, so their errors reach the test
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = DalratecDatabase.getInstance(app).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("Name", "lantern");
        v.put("LocalUri", VIDEO.toString());
        movieId = db.insert("Movie", null, v);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("moviedb.url");
        // Dropping the shared instance keeps the next test's getInstance from handing back this
        // test's database object.
        DalratecDatabase.instance = null;
    }

    /** The intent of VideoBrowserFragment.onItemClick's edit branch, with the row's MediaInfo. */
    private VideoDetails open(String imdbId) throws Exception {
        MediaMetadata meta = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        meta.putString(MediaMetadata.KEY_TITLE, "lantern");
        meta.putString(MediaMetadata.KEY_SUBTITLE, "");
        // An empty "imdbid" means no id is known, so Get searches by title; "thumbPos0" of 5000 ms
        // is where the start panel's seek bar begins.
        JSONObject custom = new JSONObject().put("_ID", movieId).put("localContent", VIDEO.toString())
                .put("imdbid", imdbId).put("thumbPos0", 5000);
        MediaInfo item = new MediaInfo.Builder("http://127.0.0.1:8181/lantern.mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(meta).setCustomData(custom).build();
        Intent intent = new Intent(app, VideoDetails.class);
        intent.putExtra("media", item);
        // setup() runs create, start, resume and visible, so the form is laid out and its
        // listeners are attached before open() returns.
        controller = Robolectric.buildActivity(VideoDetails.class, intent).setup();
        return controller.get();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void saveWritesMovieActorsThumbnailsAndSearchIndex() throws Exception {
        DataSource video = DataSource.toDataSource(app, VIDEO);
        // A duration of 60000 ms gives the thumbnail seek bars their range, which holds the 5000
        // ms start position.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // The retriever takes frame times in microseconds: 5_000_000 µs is 5000 ms, the thumbPos0
        // value, so the start panel has a frame to save.
        ShadowMediaMetadataRetriever.addFrame(video, 5_000_000L, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        VideoDetails details = open("");
        assertEquals(5000, details.startPanel.seekBar.getProgress());
        details.titleEdit.setText("Harbour Lights");
        details.subtitleEdit.setText("Boats come home.");
        details.imdbEdit.setText("tt9000042");
        details.yearEdit.setText("2001");
        // The artwork array is replaced with a single actor whose id comes from
        // getOrInsertActorId; after the save, exactly one ActorMovies row links to the new id.
        details.artwork = new MediaUtils.ActorEntry[] {
                new MediaUtils.ActorEntry("Ada Quill", MediaUtils.getOrInsertActorId(app, "Ada Quill")) };

        // Because the executor runs inline, SaveMovieTask has finished its writes by the time
        // performClick returns.
        details.findViewById(R.id.btnSave).performClick();

        assertTrue(details.isFinishing());
        Cursor c = db.query("Movie", new String[] {"Name", "Plot", "IMDBid", "Year"}, "_id = ?",
                new String[] {String.valueOf(movieId)}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Harbour Lights|Boats come home.|tt9000042|2001",
                c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
        c.close();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "ActorMovies", "imdbmovieId = 'tt9000042'"));
        // Thumbnail 0 is stored at film position 5000, the start panel's position.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "MovieArtworkThumbnail",
                "MovieId = " + movieId + " AND ThumbId = 0 AND FilmPos = 5000"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "MovieArtwork", "MovieId = " + movieId));
        // The saved frame is written to the cache dir as thumb_<movieId>_0.jpg.
        assertTrue(new File(app.getCacheDir(), "thumb_" + movieId + "_0.jpg").exists());
        // the new title reaches the search suggestions, the old one is gone
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "MovieSearcher", "content MATCH 'harb*'"));
        // The prefix query 'harb*' finds the new name, while the old name "lantern" no longer
        // matches.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "MovieSearcher", "content MATCH 'lantern'"));
    }

    /** The threads of java.util.Timer, which are named "Timer-" and a number. */
    private static Set<Thread> timerThreads() {
        // getAllStackTraces gives a snapshot of the live threads; the key set is copied so
        // removeIf does not act on the returned map.
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Only threads that are still alive and named with the "Timer-" prefix are kept.
        timers.removeIf(thread -> !thread.getName().startsWith("Timer-") || !thread.isAlive());
        return timers;
    }

    @Test
    public void cancelLeavesWithoutSavingAndStopsTheScrubberTimers() throws Exception {
        // Timer threads left over from earlier work are recorded first, so that only the ones this
        // screen starts have to end.
        Set<Thread> before = timerThreads();
        VideoDetails details = open("");
        details.titleEdit.setText("Harbour Lights");
        details.findViewById(R.id.btnCancel).performClick();
        assertTrue(details.isFinishing());
        // Cancel writes nothing, so the row still carries the name "lantern".
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Movie", "Name = 'Harbour Lights'"));

        // The timers are expected to stop only once the activity is destroyed; their threads end
        // asynchronously, so waitFor polls until none beyond the first snapshot remain.
        controller.pause().stop().destroy();
        waitFor(() -> before.containsAll(timerThreads()));
    }

    @Test
    public void getDetailsWithImdbIdFillsTheForm() throws Exception {
        // With an id already in the field, Get fetches that title's details directly instead of
        // opening the search.
        VideoDetails details = open("tt9000003");
        details.findViewById(R.id.btnGet).performClick();
        // The fetch runs over HTTP off the main thread, so the test waits for the title before
        // checking the other fields.
        waitFor(() -> text(details.titleEdit).equals("The Quiet Orchard"));
        assertEquals("A family returns to a failing apple farm after thirty years away.", text(details.subtitleEdit));
        assertEquals("2011", text(details.yearEdit));
        assertEquals(3, details.artwork.length);
        assertEquals("Tomas Reeve", details.artwork[1].name);
        // Each fetched actor gets a row in the actor table, and the entry's id is that row's id
        // rather than -1.
        assertEquals(MediaUtils.findActorId(db, "Tomas Reeve"), details.artwork[1].actorId);
        assertNotEquals(-1, details.artwork[1].actorId);
    }

    @Test
    public void searchByTitleShowsMatchesAndThePickedOneIsFetched() throws Exception {
        VideoDetails details = open("");
        // With no id, Get starts ChooseMovie for a result, using a search URL built from the
        // current title.
        details.findViewById(R.id.btnGet).performClick();
        ShadowActivity.IntentForResult search = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(ChooseMovie.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "/?s=lantern&apikey=YOUR_OMDB_API_KEY", search.intent.getDataString());

        // The chooser is only created here, so the data observer can be attached before start and
        // resume bring in the results.
        ActivityController<ChooseMovie> controller = Robolectric.buildActivity(ChooseMovie.class, search.intent).create();
        ChooseMovie chooser = controller.get();
        VideoChooserFragment fragment = (VideoChooserFragment) chooser.getSupportFragmentManager()
                .findFragmentById(R.id.chooser_fragment);
        // the list is told of the results (a list already laid out shows nothing new otherwise)
        boolean[] told = {false};
        fragment.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // The flag turns true only once a change leaves the adapter holding both matches.
                told[0] = fragment.adapter.getItemCount() == 2;
            }
        });
        controller.start().resume().visible();
        waitFor(() -> told[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next layout pass
        RecyclerView list = fragment.recyclerView;
        // Two matches give two rows; child 1 is the second match.
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Lantern Street Blues", text(row.findViewById(R.id.textView1)));
        assertEquals(View.GONE, fragment.emptyView.getVisibility());

        row.findViewById(R.id.text_container).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser finishes with result code 1, which is Activity.RESULT_FIRST_USER, and puts
        // the picked id in "imdbID".
        assertEquals(1, shadowOf(chooser).getResultCode());
        Intent picked = shadowOf(chooser).getResultIntent();
        assertEquals("tt9000002", picked.getStringExtra("imdbID"));

        // The chooser's result is handed back to the details screen against the same request
        // intent, as the framework would deliver it.
        shadowOf(details).receiveResult(search.intent, 1, picked);
        assertEquals("tt9000002", text(details.imdbEdit));
        assertEquals("Lantern Street Blues", text(details.titleEdit));
        // the picked id's details are fetched as getDetailsWithImdbIdFillsTheForm tests: its actor rows end here
        waitFor(() -> text(details.yearEdit).length() > 0);
    }

    @Test
    public void titleWithNoMatchShowsTheEmptyList() throws Exception {
        Intent intent = new Intent(app, ChooseMovie.class);
        // A query that the server matches with nothing, sent straight to the chooser.
        intent.setData(Uri.parse(server.getBaseUrl() + "/?s=zzzz&apikey=YOUR_OMDB_API_KEY"));
        ChooseMovie chooser = Robolectric.buildActivity(ChooseMovie.class, intent).setup().get();
        VideoChooserFragment fragment = (VideoChooserFragment) chooser.getSupportFragmentManager()
                .findFragmentById(R.id.chooser_fragment);
        // The progress indicator hides once the request has returned, so the empty state can be
        // checked after that.
        waitFor(() -> fragment.progressIndicator.getVisibility() == View.GONE);
        assertEquals(0, fragment.adapter.getItemCount());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        // With no match there is nothing to pick, so the chooser stays open.
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void imdbButtonOpensTheTitlePage() throws Exception {
        VideoDetails details = open("tt9000001");
        // The button opens a web view intent on the title page, built from the id field.
        details.findViewById(R.id.buttonIMDB).performClick();
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://imdb.com/title/tt9000001", view.getDataString());
    }

    @Test
    public void missingVideoFileDoesNotCrashTheScreen() throws Exception {
        // The retriever throws for this data source as it would for a missing file; the screen
        // must still open, and its seek bar stays at 0 even though thumbPos0 is 5000.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, VIDEO),
                new IllegalArgumentException("/sdcard/Movies/lantern.mp4 does not exist"));
        VideoDetails details = open("");
        assertFalse(details.isFinishing());
        assertEquals(0, details.startPanel.seekBar.getProgress());
    }
}
